/*
 * Stand-in for idunnololz's AnimatedExpandableListView, which no package registry serves: a plain
 * ExpandableListView that a layout can inflate, without the expand and collapse animations, and
 * only the adapter members that this app calls.
 */
package com.idunnololz.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;

public class AnimatedExpandableListView extends ExpandableListView
{
	public AnimatedExpandableListView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}
	
	
	/**
	 * An adapter whose child views and counts come from getRealChildView and getRealChildrenCount.
	 */
	public static abstract class AnimatedExpandableListAdapter extends BaseExpandableListAdapter
	{
		public abstract View getRealChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent);
		
		public abstract int getRealChildrenCount(int groupPosition);
		
		
		@Override
		public final View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent)
		{
			return getRealChildView(groupPosition, childPosition, isLastChild, convertView, parent);
		}
		
		
		@Override
		public final int getChildrenCount(int groupPosition)
		{
			return getRealChildrenCount(groupPosition);
		}
	}
}
