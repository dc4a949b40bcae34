/*
 * Loads a catalogue of procedures from a raw plist resource into per-category arrays and a flat
 * list, keeps a case-insensitive set of favorite procedure names saved in the default shared
 * preferences, and turns navigation-drawer selections into a procedure screen. Drawer group 0
 * holds favorites, and each later group maps to the category one index lower. The chosen procedure
 * is stored in _currentProcedure, which ProcedureFragment reads while building its views, so it
 * has to be set before that fragment is created. readPlist and initializeFavoritesSet run before
 * the layout and drawer are set up, so the data fields are filled by then.
 */
package edu.belvito.clinicallabsciences;

import android.app.FragmentManager;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.Menu;
import android.view.MenuItem;

import com.dd.plist.NSArray;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSString;
import com.dd.plist.PropertyListParser;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

public class MainActivity extends ActionBarActivity implements NavigationDrawerFragment.NavigationDrawerCallbacks
{
	/**
	 * One NSArray per top-level plist key, in the order of _procedureKeys; drawer group n (n ≥ 1)
	 * reads entry n - 1.
	 */
	public List<NSArray> _procedureCategories;
	public String[] _procedureKeys;
	/**
	 * Null until a drawer item is selected; ProcedureFragment and the favorite toggles read its
	 * "Name" and "SubHeadings" entries.
	 */
	public NSDictionary _currentProcedure;
	/**
	 * Ordered case-insensitively, so "Abc" and "abc" count as one favorite, and toArray returns
	 * names alphabetically, which is the order the favorites child index follows.
	 */
	public Set<String> _favoritesSet;
	
	private CharSequence _title;
	private NavigationDrawerFragment _navigationDrawerFragment;
	/**
	 * Every procedure dictionary from all categories; only procedureNamed reads it.
	 */
	private List<NSDictionary> _flattenedProcedureList;
	
	
	
	public MainActivity()
	{
		_title = "";
	}
	
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		readPlist();
		initializeFavoritesSet();
		
		setContentView(R.layout.activity_main);
		initializeNavigationDrawer();
	}
	
	
	
	private void readPlist()
	{
		// The stream closes on exit; any parse or cast failure is printed and swallowed, leaving
		// the lists with whatever was added before it.
		try (InputStream plistStream = getResources().openRawResource(R.raw.procedures))
		{
			NSDictionary rootDict = (NSDictionary) PropertyListParser.parse(plistStream);
			// Each top-level value must be an NSArray of NSDictionary procedures, or the casts
			// below throw.
			_procedureKeys = rootDict.allKeys();
			_procedureCategories = new ArrayList<>();
			_flattenedProcedureList = new ArrayList<>();
			
			for (String key : _procedureKeys)
			{
				NSArray category = (NSArray) rootDict.objectForKey(key);
				_procedureCategories.add(category);
				
				for (int i = 0; i < category.count(); i++)
				{
					NSDictionary procedure = (NSDictionary) category.objectAtIndex(i);
					_flattenedProcedureList.add(procedure);
				}
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}
	
	
	
	private void initializeNavigationDrawer()
	{
		_navigationDrawerFragment = (NavigationDrawerFragment) getFragmentManager().findFragmentById(R.id.navigation_drawer);
		_navigationDrawerFragment.setUp(R.id.navigation_drawer, (DrawerLayout) findViewById(R.id.drawer_layout));
	}
	
	
	
	@Override
	public void onNavigationDrawerItemSelected(int groupPosition, int childPosition)
	{
		// Removes a credits overlay, which is added with addToBackStack, before the content is
		// replaced.
		if (getFragmentManager().getBackStackEntryCount() > 0)
		{
			getFragmentManager().popBackStack();
		}
		
		// Example: group 2, child 3 selects the fourth procedure of _procedureCategories.get(1).
		if (groupPosition > 0)
		{
			_currentProcedure = (NSDictionary) _procedureCategories.get(groupPosition - 1).objectAtIndex(childPosition);
		}
		else
		{
			// Favorites {"b", "A"} become ["A", "b"], so child 1 is "b"; procedureNamed matches
			// case-sensitively and returns null if no plist name equals the stored one.
			String[] favsArray = _favoritesSet.toArray(new String[_favoritesSet.size()]);
			_currentProcedure = procedureNamed(favsArray[childPosition]);
		}
		
		FragmentManager fragmentManager = getFragmentManager();
		// The replace is not put on the back stack, so Back leaves the activity unless credits are
		// showing.
		fragmentManager.beginTransaction().replace(R.id.container, ProcedureFragment.newInstance()).commit();
	}
	
	
	
	@Override
	public void onBackPressed()
	{
		if (getFragmentManager().getBackStackEntryCount() > 0)
		{
			// Credits are on top, so the title goes back to the procedure beneath before popping.
			_title = ((NSString) _currentProcedure.objectForKey("Name")).getContent();
			getFragmentManager().popBackStack();
		}
		else
		{
			super.onBackPressed();
		}
	}
	
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		if (!_navigationDrawerFragment.isDrawerOpen())
		{
			// only show items in the action bar relevant to this screen if the drawer is not showing. otherwise
			// show only the default actions.
			getMenuInflater().inflate(R.menu.main, menu);
			restoreActionBar();
			return true;
		}
		return super.onCreateOptionsMenu(menu);
	}
	
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		int id = item.getItemId();
		if (id == R.id.action_favorite)
		{
			toggleFavorites();
		}
		else if (id == R.id.action_about)
		{
			FragmentManager fragmentManager = getFragmentManager();
			// Added on the back stack so onBackPressed pops it and reveals the procedure
			// underneath.
			fragmentManager.beginTransaction().add(R.id.container, CreditsFragment.newInstance()).addToBackStack(null).commit();
		}
		
		if (_navigationDrawerFragment.isDrawerOpen())
		{
			_navigationDrawerFragment.closeDrawer();
		}
		return super.onOptionsItemSelected(item);
	}
	
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// Runs after each invalidation, so the favorite item flips between add and remove once
		// toggleFavorites calls supportInvalidateOptionsMenu.
		setMenuFavTitle(menu);
		return super.onPrepareOptionsMenu(menu);
	}
	
	
	private void setMenuFavTitle(Menu menu)
	{
		MenuItem favItem = menu.findItem(R.id.action_favorite);
		if (favItem != null)
		{
			if (isCurrentProcedureFavorite())
			{
				favItem.setTitle(R.string.action_remFav);
			}
			else
			{
				favItem.setTitle(R.string.action_addFav);
			}
		}
	}
	
	
	private void initializeFavoritesSet()
	{
		// Stored names are copied into this set; the set returned by preferences is not changed.
		_favoritesSet = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
		
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
		// Falls back to an empty set when nothing was saved yet.
		Set<String> favorites = sharedPref.getStringSet("Favorites", new TreeSet<String>());
		
		_favoritesSet.addAll(favorites);
	}
	
	
	private boolean isCurrentProcedureFavorite()
	{
		String currentName = ((NSString) _currentProcedure.objectForKey("Name")).getContent();
		return isProcedureFavorite(currentName);
	}
	
	
	public boolean isProcedureFavorite(String procedureName)
	{
		return _favoritesSet.contains(procedureName);
	}
	
	
	public void toggleFavorites()
	{
		String currentName = ((NSString) _currentProcedure.objectForKey("Name")).getContent();
		toggleFavorites(currentName);
	}
	
	
	public void toggleFavorites(String procedureName)
	{
		// With the case-insensitive order, toggling "abc" removes a stored "ABC".
		if (isProcedureFavorite(procedureName))
		{
			_favoritesSet.remove(procedureName);
		}
		else
		{
			_favoritesSet.add(procedureName);
		}
		
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor editor = sharedPref.edit();
		// The whole set is written under "Favorites". commit() writes synchronously, and the
		// drawer and the menu are then rebuilt so the favorites group and item show the change.
		editor.putStringSet("Favorites", _favoritesSet);
		editor.commit();
		
		_navigationDrawerFragment.configureListView();
		supportInvalidateOptionsMenu();
	}
	
	
	
	/**
	 * Called from ProcedureFragment.onAttach; the title changes only once a procedure has been
	 * chosen.
	 */
	public void onSectionAttached()
	{
		if (_currentProcedure != null)
		{
			_title = ((NSString) _currentProcedure.objectForKey("Name")).getContent();
		}
	}
	
	
	/**
	 * Variant that takes the title from a string resource id.
	 */
	public void onSectionAttached(int stringID)
	{
		_title = getString(stringID);
	}
	
	
	public void restoreActionBar()
	{
		// Called from onCreateOptionsMenu while the drawer is closed, so _title shows only then.
		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayShowTitleEnabled(true);
		actionBar.setTitle(_title);
	}
	
	
	/**
	 * Linear scan returning the first exact, case-sensitive name match, or null when nothing
	 * matches.
	 */
	private NSDictionary procedureNamed(String desiredName)
	{
		Iterator<NSDictionary> iterator = _flattenedProcedureList.iterator();
		while (iterator.hasNext())		
		{
			NSDictionary dictionary = iterator.next();
			String procedureName = ((NSString) dictionary.objectForKey("Name")).getContent();
			
			if (procedureName.equals(desiredName))
			{
				return dictionary;
			}
		}
		
		return null;
	}
}
