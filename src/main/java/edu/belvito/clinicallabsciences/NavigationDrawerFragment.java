package edu.belvito.clinicallabsciences;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.app.ActionBarDrawerToggle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;

import com.dd.plist.NSArray;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSString;
import com.idunnololz.widgets.AnimatedExpandableListView;

import java.util.ArrayList;
import java.util.List;

/**
 * The drawer: an expandable list whose group 0 holds the favorites and whose group k+1 holds the
 * procedures of category k. Clicking a procedure closes the drawer and tells the activity.
 */
public class NavigationDrawerFragment extends Fragment
{
	public interface NavigationDrawerCallbacks
	{
		void onNavigationDrawerItemSelected(int groupPosition, int childPosition);
	}
	
	private NavigationDrawerCallbacks _callbacks;
	private NavigationDrawerListAdapter _listAdapter;
	private ActionBarDrawerToggle _drawerToggle;
	private DrawerLayout _drawerLayout;
	private View _fragmentContainerView;
	
	
	
	@Override
	public void onAttach(Activity activity)
	{
		super.onAttach(activity);
		_callbacks = (NavigationDrawerCallbacks) activity;
	}
	
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// The drawer toggle gets the home button through this fragment's options menu.
		setHasOptionsMenu(true);
	}
	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		AnimatedExpandableListView listView = (AnimatedExpandableListView) inflater.inflate(R.layout.fragment_navigation_drawer, container, false);
		_listAdapter = new NavigationDrawerListAdapter(getActivity());
		configureListView();
		listView.setAdapter(_listAdapter);
		listView.setOnChildClickListener(new ExpandableListView.OnChildClickListener()
		{
			@Override
			public boolean onChildClick(ExpandableListView parent, View view, int groupPosition, int childPosition, long id)
			{
				selectItem(groupPosition, childPosition);
				return true;
			}
		});
		return listView;
	}
	
	
	/**
	 * Builds the groups from the activity's favorites and procedure data. The favorites are listed
	 * in the set's order, which is the order the activity indexes them by.
	 */
	public void configureListView()
	{
		MainActivity activity = (MainActivity) getActivity();
		List<NavigationDrawerListAdapter.GroupItem> groups = new ArrayList<>();
		
		NavigationDrawerListAdapter.GroupItem favorites = addGroup(groups, getString(R.string.favorites));
		for (String name : activity._favoritesSet)
		{
			addChild(favorites, name);
		}
		
		for (int k = 0; k < activity._procedureKeys.length; k++)
		{
			NavigationDrawerListAdapter.GroupItem group = addGroup(groups, activity._procedureKeys[k]);
			NSArray category = activity._procedureCategories.get(k);
			for (int i = 0; i < category.count(); i++)
			{
				NSDictionary procedure = (NSDictionary) category.objectAtIndex(i);
				addChild(group, ((NSString) procedure.objectForKey("Name")).getContent());
			}
		}
		
		_listAdapter.setGroupsAndChildren(groups);
		_listAdapter.notifyDataSetChanged();
	}
	
	
	private NavigationDrawerListAdapter.GroupItem addGroup(List<NavigationDrawerListAdapter.GroupItem> groups, String title)
	{
		NavigationDrawerListAdapter.GroupItem group = new NavigationDrawerListAdapter.GroupItem();
		group.title = title;
		groups.add(group);
		return group;
	}
	
	
	private void addChild(NavigationDrawerListAdapter.GroupItem group, String title)
	{
		NavigationDrawerListAdapter.ChildItem child = new NavigationDrawerListAdapter.ChildItem();
		child.title = title;
		group.children.add(child);
	}
	
	
	/**
	 * Called by the activity once its layout is set. The first procedure of the first category is
	 * shown, so the screen and the options menu have a current procedure from the start.
	 */
	public void setUp(int fragmentId, DrawerLayout drawerLayout)
	{
		_fragmentContainerView = getActivity().findViewById(fragmentId);
		_drawerLayout = drawerLayout;
		
		ActionBar actionBar = ((ActionBarActivity) getActivity()).getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setHomeButtonEnabled(true);
		
		// Opening or closing the drawer rebuilds the options menu, which leaves out the screen's
		// items while the drawer is open.
		_drawerToggle = new ActionBarDrawerToggle(getActivity(), _drawerLayout, R.string.navigation_drawer_open, R.string.navigation_drawer_close)
		{
			@Override
			public void onDrawerOpened(View drawerView)
			{
				super.onDrawerOpened(drawerView);
				getActivity().invalidateOptionsMenu();
			}
			
			
			@Override
			public void onDrawerClosed(View drawerView)
			{
				super.onDrawerClosed(drawerView);
				getActivity().invalidateOptionsMenu();
			}
		};
		_drawerLayout.addDrawerListener(_drawerToggle);
		_drawerToggle.syncState();
		
		selectItem(1, 0);
	}
	
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		return _drawerToggle.onOptionsItemSelected(item) || super.onOptionsItemSelected(item);
	}
	
	
	public boolean isDrawerOpen()
	{
		return _drawerLayout.isDrawerOpen(_fragmentContainerView);
	}
	
	
	public void closeDrawer()
	{
		_drawerLayout.closeDrawer(_fragmentContainerView);
	}
	
	
	private void selectItem(int groupPosition, int childPosition)
	{
		closeDrawer();
		_callbacks.onNavigationDrawerItemSelected(groupPosition, childPosition);
	}
}
