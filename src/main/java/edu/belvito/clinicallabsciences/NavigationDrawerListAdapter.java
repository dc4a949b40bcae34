/*
 * Feeds the drawer's two-level list from a list of GroupItem objects, each with a title and a list
 * of ChildItem titles. setGroupsAndChildren must be called before the list asks for counts or
 * views, since _groups starts out null. Group and child rows reuse convertView, keeping a holder
 * in the view tag so the TextView is looked up only once per inflated row. Ids are the plain
 * positions.
 */
package edu.belvito.clinicallabsciences;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.idunnololz.widgets.AnimatedExpandableListView;

import java.util.ArrayList;
import java.util.List;

public class NavigationDrawerListAdapter extends AnimatedExpandableListView.AnimatedExpandableListAdapter
{
	private LayoutInflater _inflater;
	private List<GroupItem> _groups;
	
	
	
	public NavigationDrawerListAdapter(Context context)
	{
		_inflater = LayoutInflater.from(context);
	}
	
	
	/**
	 * Stores the list by reference, so later changes to it show up on the next query.
	 */
	public void setGroupsAndChildren(List<GroupItem> groups)
	{
		_groups = groups;
	}
	
	
	
	// -- CHILDREN --
	
	@Override
	public ChildItem getChild(int groupIndex, int childIndex)
	{
		return _groups.get(groupIndex).children.get(childIndex);
	}
	

	@Override
	public long getChildId(int groupIndex, int childIndex)
	{
		// The child id is its index within its group.
		return childIndex;
	}

	
	@Override
	public boolean isChildSelectable(int groupIndex, int childIndex)
	{
		return true;
	}
	
	
	@Override
	public View getRealChildView(int groupIndex, int childIndex, boolean isLastChild, View convertView, ViewGroup parent)
	{
		final ChildHolder holder;
		final ChildItem item = getChild(groupIndex, childIndex);
		
		// Inflated with attachToRoot false because the list attaches rows itself; the holder in
		// the tag lets recycled rows skip findViewById.
		if (convertView == null)
		{
			holder = new ChildHolder();
			convertView = _inflater.inflate(R.layout.navigation_list_child, parent, false);
			
			holder.titleView = (TextView) convertView.findViewById(R.id.navigation_list_child_textView);
			convertView.setTag(holder);
		}
		else
		{
			// Recycled child rows carry a ChildHolder; group rows use a separate GroupHolder from
			// their own layout.
			holder = (ChildHolder) convertView.getTag();
		}
		
		holder.titleView.setText(item.title);
		return convertView;
	}

	
	@Override
	public int getRealChildrenCount(int groupIndex)
	{
		// Counts come from the GroupItem's own children list, so an empty group shows no rows.
		return _groups.get(groupIndex).children.size();
	}
	
	
	// -- GROUPS --

	@Override
	public GroupItem getGroup(int groupIndex)
	{
		return _groups.get(groupIndex);
	}
	

	@Override
	public int getGroupCount()
	{
		return _groups.size();
	}

	
	@Override
	public long getGroupId(int groupIndex)
	{
		return groupIndex;
	}

	
	@Override
	public View getGroupView(int groupIndex, boolean isExpanded, View convertView, ViewGroup parent)
	{
		final GroupHolder holder;
		final GroupItem item = getGroup(groupIndex);
		
		if (convertView == null)
		{
			holder = new GroupHolder();
			convertView = _inflater.inflate(R.layout.navigation_list_group, parent, false);
			
			holder.titleView = (TextView) convertView.findViewById(R.id.navigation_list_group_textView);
			convertView.setTag(holder);
		}
		else
		{
			holder = (GroupHolder) convertView.getTag();
		}

		holder.titleView.setText(item.title);
		return convertView;
	}

	
	@Override
	public boolean hasStableIds()
	{
		return true;
	}
	
	
	
	// -- PUBLIC --
	
	public static class GroupItem
	{
		/**
		 * Package-private fields filled by callers in this package; children starts empty.
		 */
		String title;
		List<ChildItem> children = new ArrayList<>();
	}

	
	public static class ChildItem
	{
		String title;
	}
	
	
	// -- PRIVATE --
	
	private static class ChildHolder
	{
		TextView titleView;
	}
	
	
	private static class GroupHolder
	{
		TextView titleView;
	}
}
