/*
 * Exercises MainActivity under Robolectric by starting it from the package's launch intent and
 * then driving it through helpers that open the drawer, click drawer children, click menu items,
 * and tap or swipe panel headers. After each action, the helpers settle the main looper so that
 * posted work, fragment changes and the drawer's slide finish. Each test calls launch first,
 * because _controller and _activity are set only there. The expected titles and lists come from
 * the app's procedure data: a Hematology category with two procedures and a Clinical Chemistry
 * category with one.
 */
package edu.belvito.clinicallabsciences;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ExpandableListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Each job of the app, run by launching MainActivity and using it as a person would. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest
{
	/**
	 * Kept so that a test can pause, stop and destroy the activity and then launch again to check
	 * what survives a restart.
	 */
	private ActivityController<MainActivity> _controller;
	private MainActivity _activity;
	
	
	private void launch()
	{
		Context context = RuntimeEnvironment.getApplication();
		Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		// Asserting the launcher target means a test also fails if the manifest stops pointing the
		// launcher at MainActivity.
		assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
		_controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
		_activity = _controller.get();
	}
	
	
	private DrawerLayout drawer()
	{
		return (DrawerLayout) _activity.findViewById(R.id.drawer_layout);
	}
	
	
	private ExpandableListView drawerList()
	{
		return (ExpandableListView) _activity.findViewById(R.id.navigation_drawer);
	}
	
	
	/** Lets the drawer's slide, the fragments and the springs finish, as drawing frames would. */
	private void settle()
	{
		// Advancing the clock by one second runs delayed tasks. computeScroll is then called by
		// hand because no frames are drawn, and the last idle runs whatever the finished scroll
		// posted.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		drawer().computeScroll();
		shadowOf(Looper.getMainLooper()).idle();
	}
	
	
	private void openDrawer()
	{
		// Opening without animation makes the drawer open at once. The idle then delivers the
		// toggle's onDrawerOpened, which rebuilds the options menu.
		drawer().openDrawer(GravityCompat.START, false);
		shadowOf(Looper.getMainLooper()).idle();
	}
	
	
	/** Opens the drawer and clicks a procedure in it. */
	private void pick(int group, int child)
	{
		openDrawer();
		ExpandableListView list = drawerList();
		// The group is expanded first so that the child has a flat position. With only group 1
		// expanded, group 0 is at 0, group 1 at 1, and its children at 2 and 3, so pick(1, 1)
		// clicks position 3. The click reaches the fragment's child click listener, which calls
		// selectItem.
		list.expandGroup(group);
		list.performItemClick(null, list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(group, child)), 0);
		settle();
	}
	
	
	private List<String> drawerGroup(int group)
	{
		// Reads titles from the adapter rather than from views, so the children of a collapsed
		// group can still be checked. Element 0 is the group title.
		NavigationDrawerListAdapter adapter = (NavigationDrawerListAdapter) drawerList().getExpandableListAdapter();
		List<String> titles = new ArrayList<>();
		titles.add(adapter.getGroup(group).title);
		for (int i = 0; i < adapter.getChildrenCount(group); i++)
		{
			titles.add(adapter.getChild(group, i).title);
		}
		return titles;
	}
	
	
	private String title()
	{
		return _activity.getSupportActionBar().getTitle().toString();
	}
	
	
	private MenuItem menuItem(int id)
	{
		// findItem returns null when the current menu leaves the item out, which the open drawer
		// test relies on.
		return ((Toolbar) _activity.findViewById(R.id.action_bar)).getMenu().findItem(id);
	}
	
	
	private void clickMenuItem(int id)
	{
		// The click is dispatched to the activity's onOptionsItemSelected as if the user had
		// chosen the item.
		shadowOf(_activity).clickMenuItem(id);
		settle();
	}
	
	
	/** The shown procedure's panels, each a header button over a WebView. */
	private ViewGroup panel(int index)
	{
		// Panels are the layout's children in order, so index i is the procedure's i-th
		// subsection.
		ViewGroup layout = (ViewGroup) _activity.findViewById(R.id.fragment_procedure_layout);
		return (ViewGroup) layout.getChildAt(index);
	}
	
	
	private Button header(int index)
	{
		return (Button) panel(index).findViewById(R.id.procedure_subsection_headerButton);
	}
	
	
	private void swipe(int index, float distance)
	{
		Button header = header(index);
		// The touch goes down at y 10 and ends at 10 plus distance, so a negative distance is an
		// upward swipe. For example, swipe(1, -60) ends at y -50.
		header.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
		header.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 10, 10 + distance, 0));
		header.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, 10, 10 + distance, 0));
		settle();
	}
	
	
	@Test
	public void startShowsFirstProcedureAndListsAllInDrawer()
	{
		launch();
		
		assertEquals("Complete Blood Count", title());
		assertEquals("Add to Favorites", menuItem(R.id.action_favorite).getTitle().toString());
		assertEquals("Specimen", header(0).getText().toString());
		assertEquals(Arrays.asList("Favorites"), drawerGroup(0));
		assertEquals(Arrays.asList("Hematology", "Complete Blood Count", "aPTT"), drawerGroup(1));
		assertEquals(Arrays.asList("Clinical Chemistry", "Fasting Plasma Glucose"), drawerGroup(2));
		assertFalse(drawer().isDrawerOpen(GravityCompat.START));
	}
	
	
	@Test
	public void pickingProcedureClosesDrawerAndShowsItsPanels() throws Exception
	{
		launch();
		pick(1, 1);
		
		assertFalse(drawer().isDrawerOpen(GravityCompat.START));
		assertEquals("aPTT", title());
		String[] names = {"Principle", "Procedure"};
		String[] paths = {"aptt_principle", "aptt_procedure"};
		for (int i = 0; i < names.length; i++)
		{
			assertEquals(names[i], header(i).getText().toString());
			WebView webView = (WebView) panel(i).findViewById(R.id.procedure_subsection_webView);
			assertEquals("file:///android_asset/" + paths[i] + ".html", shadowOf(webView).getLastLoadedUrl());
			_activity.getAssets().open(paths[i] + ".html").close();
		}
		// the trailing panel
		assertEquals(3, ((ViewGroup) _activity.findViewById(R.id.fragment_procedure_layout)).getChildCount());
	}
	
	
	@Test
	public void tappingHeadersOpensAndClosesPanels()
	{
		launch();
		// Closed panels are expected to rest step apart. For example, a 48 pixel header gives a
		// step of 50 and puts panel 3 at 150.
		int step = header(0).getLayoutParams().height + 2;
		
		header(1).performClick();
		settle();
		assertEquals(0f, panel(1).getTranslationY(), 0);
		assertEquals(-step, panel(0).getTranslationY(), 0);
		// Opening panel 1 lifts panel 0 by one step and pushes the panels below past their resting
		// place.
		assertTrue(panel(2).getTranslationY() > 2 * step);
		
		header(1).performClick();
		settle();
		// Reading four panels means the first procedure's layout must hold at least four children.
		for (int i = 0; i < 4; i++)
		{
			assertEquals(step * i, panel(i).getTranslationY(), 0);
		}
	}
	
	
	@Test
	public void swipesOpenTheNextOrPreviousPanel()
	{
		launch();
		int step = header(0).getLayoutParams().height + 2;
		
		// the first panel is open at start: a swipe up on a header not just below it does nothing
		swipe(2, -60);
		assertEquals(0f, panel(0).getTranslationY(), 0);
		assertTrue(panel(2).getTranslationY() > 2 * step);
		// a swipe up on the header just below opens that panel
		swipe(1, -60);
		assertEquals(0f, panel(1).getTranslationY(), 0);
		// a swipe down goes back to the panel above
		swipe(1, 60);
		assertEquals(0f, panel(0).getTranslationY(), 0);
		assertTrue(panel(1).getTranslationY() > step);
		// from the first panel, a swipe down closes all
		swipe(0, 60);
		// Closing all puts panel 1 back at its resting offset of one step.
		assertEquals(step, panel(1).getTranslationY(), 0);
	}
	
	
	@Test
	public void favoriteItemTogglesSavesAndSurvivesRestart()
	{
		launch();
		
		clickMenuItem(R.id.action_favorite);
		assertEquals(Arrays.asList("Favorites", "Complete Blood Count"), drawerGroup(0));
		assertEquals("Remove from Favorites", menuItem(R.id.action_favorite).getTitle().toString());
		// Favorites are stored as a string set under "Favorites" in the default shared
		// preferences, which is what the restart below reads back.
		assertTrue(PreferenceManager.getDefaultSharedPreferences(_activity).getStringSet("Favorites", null).contains("Complete Blood Count"));
		
		clickMenuItem(R.id.action_favorite);
		assertEquals(Arrays.asList("Favorites"), drawerGroup(0));
		assertEquals("Add to Favorites", menuItem(R.id.action_favorite).getTitle().toString());
		
		clickMenuItem(R.id.action_favorite);
		// Destroying and launching again makes the new activity rebuild its favorites and menu
		// from the stored set.
		_controller.pause().stop().destroy();
		launch();
		assertEquals(Arrays.asList("Favorites", "Complete Blood Count"), drawerGroup(0));
		assertEquals("Remove from Favorites", menuItem(R.id.action_favorite).getTitle().toString());
	}
	
	
	@Test
	public void favoritesAreListedAndOpenedInCaseInsensitiveOrder()
	{
		launch();
		clickMenuItem(R.id.action_favorite);
		pick(1, 1);
		clickMenuItem(R.id.action_favorite);
		// aPTT comes first although it was added second, and a plain ordering would put the
		// lowercase 'a' after 'C'. pick(0, 1) and pick(0, 0) then show that the drawer positions
		// map onto the same order.
		assertEquals(Arrays.asList("Favorites", "aPTT", "Complete Blood Count"), drawerGroup(0));
		
		pick(0, 1);
		assertEquals("Complete Blood Count", title());
		pick(0, 0);
		assertEquals("aPTT", title());
	}
	
	
	@Test
	public void aboutShowsCreditsUntilBackOrAPick()
	{
		launch();
		
		clickMenuItem(R.id.action_about);
		assertTrue(_activity.getFragmentManager().findFragmentById(R.id.container) instanceof CreditsFragment);
		assertEquals("Credits", title());
		
		_activity.onBackPressed();
		settle();
		assertTrue(_activity.getFragmentManager().findFragmentById(R.id.container) instanceof ProcedureFragment);
		assertEquals("Complete Blood Count", title());
		
		// picking a procedure over the credits pops them
		clickMenuItem(R.id.action_about);
		pick(2, 0);
		// Picking a procedure pops the credits off the back stack, so the following back press
		// finishes the activity instead of returning to the credits.
		assertEquals(0, _activity.getFragmentManager().getBackStackEntryCount());
		assertEquals("Fasting Plasma Glucose", title());
		
		_activity.onBackPressed();
		assertTrue(_activity.isFinishing());
	}
	
	
	@Test
	public void openDrawerHidesActionsAndMenuChoiceClosesIt()
	{
		launch();
		
		openDrawer();
		assertNull(menuItem(R.id.action_favorite));
		
		// The home item goes to the drawer toggle through the drawer fragment's
		// onOptionsItemSelected. Closing the drawer rebuilds the menu, which brings back the
		// favorite item.
		clickMenuItem(android.R.id.home);
		assertFalse(drawer().isDrawerOpen(GravityCompat.START));
		assertEquals("Add to Favorites", menuItem(R.id.action_favorite).getTitle().toString());
	}
}
