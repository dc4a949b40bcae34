/*
 * Shows the current procedure as a stack of collapsible subsections, each a header button above a
 * WebView that loads a bundled HTML asset named by the subheading's Path. After the real
 * subsections, one more is appended with no text, tag or listeners, and its header is made
 * full-screen tall. Each subsection has its own Rebound spring, and onSpringUpdate copies the
 * spring value into that view's translationY. Taps and vertical drags on headers pick which
 * subsection opens or whether all close; _currentSubsectionIndex (-1 when none is open) ties these
 * together, and the first subsection opens as soon as the view is created.
 */
package edu.belvito.clinicallabsciences;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.graphics.Point;
import android.os.Bundle;
import android.support.v4.view.MotionEventCompat;
import android.util.TypedValue;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.dd.plist.NSArray;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSString;
import com.facebook.rebound.Spring;
import com.facebook.rebound.SpringConfig;
import com.facebook.rebound.SpringListener;
import com.facebook.rebound.SpringSystem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ProcedureFragment extends Fragment implements SpringListener
{
	/**
	 * Position in this list equals the header's tag, and also the index of its spring and resting
	 * offset.
	 */
	private List<LinearLayout> _subsections;
	private List<Spring> _springs;
	/**
	 * Resting translations captured after positionSubsections; restored when everything closes.
	 */
	private List<Float> _springDefaultVals;
	private int _currentSubsectionIndex = -1;
	private Map<Spring, LinearLayout> _springToSubsection;
	/**
	 * Raw Y of the last ACTION_DOWN; each move is measured against it.
	 */
	private float _touchSpot = -1;
	/**
	 * Latch so one drag causes at most one transition until ACTION_UP or ACTION_CANCEL.
	 */
	private boolean _isSwiping = false;
	private View _fragmentView;
	
	
	
	public static ProcedureFragment newInstance()
	{
		return new ProcedureFragment();
	}
	
	
	
	public ProcedureFragment()
	{
	}
	
	
	
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		_fragmentView = inflater.inflate(R.layout.fragment_procedure, container, false);
		
		// Springs read the translations set while subsections are built, so this order matters;
		// header 0 has tag 0 while the index is -1, so the click opens it.
		initializeSubsections(container);
		initializeSprings();
		subsectionHeaderClicked(_subsections.get(0).findViewById(R.id.procedure_subsection_headerButton));
		return _fragmentView;
	}
	
	
	private void initializeSubsections(final ViewGroup container)
	{
		_subsections = new ArrayList<>();
		
		// Needs MainActivity._currentProcedure set; SubHeadings is an array of dictionaries with
		// "Name" and "Path".
		NSArray subHeadings = (NSArray) ((MainActivity) this.getActivity())._currentProcedure.objectForKey("SubHeadings");
		for (int i = 0; i < subHeadings.count(); i++)
		{
			LinearLayout subsection = (LinearLayout) this.getActivity().getLayoutInflater().inflate(R.layout.procedure_subsection, container, false);
			
			RelativeLayout layout = (RelativeLayout) _fragmentView.findViewById(R.id.fragment_procedure_layout);
			layout.addView(subsection);
			
			NSDictionary subHeading = (NSDictionary) subHeadings.objectAtIndex(i);
			
			Button headerBtn = (Button) subsection.findViewById(R.id.procedure_subsection_headerButton);
			// The index tag is read back by both the click and the swipe handlers.
			headerBtn.setTag(i);
			headerBtn.setText(((NSString) subHeading.objectForKey("Name")).getContent());
			headerBtn.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View view)
				{
					subsectionHeaderClicked(view);
				}
			});
			headerBtn.setOnTouchListener(new View.OnTouchListener()
			{
				@Override
				public boolean onTouch(View v, MotionEvent event)
				{
					subsectionHeaderSwiped(v, event);
					// Returning false lets the same tap still reach the click listener.
					return false;
				}
			});
			
			String path = ((NSString) subHeading.objectForKey("Path")).getContent();
			
			WebView webView = (WebView) subsection.findViewById(R.id.procedure_subsection_webView);
			webView.loadUrl("file:///android_asset/" + path + ".html");
			
			_subsections.add(subsection);
		}
		
		LinearLayout subsection = (LinearLayout) this.getActivity().getLayoutInflater().inflate(R.layout.procedure_subsection, container, false);
		
		RelativeLayout layout = (RelativeLayout) _fragmentView.findViewById(R.id.fragment_procedure_layout);
		layout.addView(subsection);
		
		_subsections.add(subsection);
		positionSubsections();
	}
	
	
	private void subsectionHeaderSwiped(View v, MotionEvent event)
	{
		// Masking drops the pointer-index bits so the switch sees the bare action.
		int action = MotionEventCompat.getActionMasked(event);
		
		switch (action)
		{
			case (MotionEvent.ACTION_DOWN):
				_touchSpot = event.getRawY();
				break;
			case (MotionEvent.ACTION_MOVE):
				if (!_isSwiping)
				{
					float distance = event.getRawY() - _touchSpot;
					int tag = (Integer) v.getTag();
					
					// Dragging up more than 30 px on the header just below the open one opens it;
					// with current 2, dragging tag 3 up opens 3, and with none open, dragging
					// header 0 up opens it.
					if (distance < -30 && tag == _currentSubsectionIndex + 1)
					{
						subsectionAtIndexClicked(tag);
						_isSwiping = true;
					}
					else if (distance > 30 && tag != _currentSubsectionIndex + 1)
					{
						_isSwiping = true;
						
						// With the first subsection open, a downward drag closes all; otherwise
						// the subsection above the dragged header opens, so with current 3 a
						// downward drag on header 3 opens 2.
						if (_currentSubsectionIndex == 0)
						{
							subsectionAtIndexClicked(-1);
						}
						else
						{	
							subsectionAtIndexClicked(tag - 1);
						}
					}
				}
				break;
			case (MotionEvent.ACTION_UP):
			case (MotionEvent.ACTION_CANCEL):
				_isSwiping = false;
				break;
			default: break;
		}
	}
	
	
	private void positionSubsections()
	{
		// each header takes up 10% of the screen height
		int screenSize = getScreenHeight();
		// With a 1920 px screen the header is 192 px and subsection i sits at 194 * i (0, 194,
		// 388, ...), leaving a 2 px gap.
		int headerHeight = (int) (screenSize * 0.1);
		
		// position the headers
		for (int i = 0; i < _subsections.size(); i++)
		{
			View header = _subsections.get(i).findViewById(R.id.procedure_subsection_headerButton);
			header.getLayoutParams().height = headerHeight;
			
			View webView = _subsections.get(i).findViewById(R.id.procedure_subsection_webView);
			LinearLayout.LayoutParams webParams = new LinearLayout.LayoutParams(webView.getLayoutParams());
			// The WebView's bottom margin is 20 px less than a header.
			webParams.setMargins(0, 0, 0, headerHeight-20);
			webView.setLayoutParams(webParams);
			
			_subsections.get(i).setTranslationY((headerHeight+2) * i);
		}
		
		// position the last subsection view
		View header = _subsections.get(_subsections.size()-1).findViewById(R.id.procedure_subsection_headerButton);
		// Set after the loop so the trailing subsection's header overrides the 10% height.
		header.getLayoutParams().height = screenSize;
	}
	
	
	private void initializeSprings()
	{
		_springs = new ArrayList<>();
		_springDefaultVals = new ArrayList<>();
		_springToSubsection = new HashMap<>();
		
		SpringSystem springSystem = SpringSystem.create();
		
		for (int i = 0; i < _subsections.size(); i++)
		{
			Spring spring = springSystem.createSpring();
			spring.addListener(this);
			// Every spring shares one system and the same tension 450 and friction 35.
			spring.setSpringConfig(new SpringConfig(450, 35));
			_springDefaultVals.add(_subsections.get(i).getTranslationY()); // first one will have a y translation of 0
			_springToSubsection.put(spring, _subsections.get(i));
			_springs.add(spring);
		}
	}
	
	
	private void subsectionHeaderClicked(View view)
	{
		int tag = (Integer) view.getTag();
		
		// Tapping the header that is already open becomes -1, which closes all.
		if (tag == _currentSubsectionIndex)
		{
			tag = -1;
		}
		
		subsectionAtIndexClicked(tag);
	}
	
	
	private void subsectionAtIndexClicked(int tag)
	{
		// -1 means to close if open
		if (tag == -1)
		{
			_currentSubsectionIndex = -1;
			
			for (int i = 0; i < _springs.size(); i++)
			{
				// Ends at the resting offsets, restoring the stacked layout.
				_springs.get(i).setEndValue(_springDefaultVals.get(i));
			}
		}
		else
		{
			_currentSubsectionIndex = tag;
			
			View baseHeader = _subsections.get(0).findViewById(R.id.procedure_subsection_headerButton);
			// Reads the height positionSubsections gave the headers.
			int headerHeight = baseHeader.getLayoutParams().height;
			int screenSize = getScreenHeight();
			int actionBarHeight = getActionBarSize();
			int statusBarHeight = getStatusBarSize();
			
			// Example: header 192, screen 1920, action bar 168, status bar 72, tag 1: subsection 0
			// goes to -194, 1 to 0, 2 to 1920-192-168-72-194+194 = 1488, and 3 to 1682.
			for (int i = 0; i < _springs.size(); i++)
			{
				int positionY;
				
				if (i == tag)
				{
					positionY = 0;
				}
				else if (i < tag)
				{
					// expanded up past this section
					positionY = -((headerHeight+2) * (tag - i));
				}
				else
				{
					// expanded down past this section
					int baseHeight = screenSize - headerHeight - actionBarHeight - statusBarHeight;
					positionY = baseHeight - (headerHeight+2) + (headerHeight+2) * (i - tag);
				}
				
				_springs.get(i).setEndValue(positionY);
			}
		}
	}
	
	
	public void onSpringUpdate(Spring spring)
	{
		// Rebound calls this as the value changes; the map finds the view the spring drives.
		_springToSubsection.get(spring).setTranslationY((float) spring.getCurrentValue());
	}
	
	
	public void onSpringAtRest(Spring spring){}
	
	
	public void onSpringEndStateChange(Spring spring){}
	
	
	public void onSpringActivate(Spring spring){}
	
	
	
	public void onAttach(Activity activity)
	{
		// Lets MainActivity set its title from the current procedure when this fragment attaches.
		super.onAttach(activity);
		((MainActivity) activity).onSectionAttached();
	}
	
	
	public void onDetach()
	{
		super.onDetach();
	}
	
	
	private int getScreenHeight()
	{
		WindowManager wm = (WindowManager) this.getActivity().getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		Point size = new Point();
		display.getSize(size);
		return size.y;
	}
	
	
	private int getActionBarSize()
	{
		int actionBarHeight = 0;
		TypedValue tv = new TypedValue();
		// Resolves the theme's actionBarSize to pixels; returns 0 when the theme lacks it.
		if (this.getActivity().getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true))
		{
			actionBarHeight = TypedValue.complexToDimensionPixelSize(tv.data, getResources().getDisplayMetrics());
		}
		return actionBarHeight;
	}
	
	
	private int getStatusBarSize()
	{
		int result = 0;
		// Looks up the platform status_bar_height dimension by name; an id of 0 means not found,
		// giving 0.
		int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
		if (resourceId > 0)
		{
			result = getResources().getDimensionPixelSize(resourceId);
		}
		return result;
	}
}
