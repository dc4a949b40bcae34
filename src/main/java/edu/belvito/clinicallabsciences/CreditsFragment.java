package edu.belvito.clinicallabsciences;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * The About screen: what the app is and the libraries it is built on. It is added over the
 * procedure and shows its own title.
 */
public class CreditsFragment extends Fragment
{
	public static CreditsFragment newInstance()
	{
		return new CreditsFragment();
	}
	
	
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// A fragment with an options menu makes the activity rebuild its menu, and so show the
		// title, when the fragment is added and again when it is popped.
		setHasOptionsMenu(true);
	}
	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		return inflater.inflate(R.layout.fragment_credits, container, false);
	}
	
	
	@Override
	public void onAttach(Activity activity)
	{
		super.onAttach(activity);
		((MainActivity) activity).onSectionAttached(R.string.title_credits);
	}
}
