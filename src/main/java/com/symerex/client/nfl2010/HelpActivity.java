/*
 * Help screen with three tabbed pages, about, faq and terms, shown in an NFLTabbedViewPager.
 * onCreate fills the ScreenCollection, runs the base creation and then hands the same collection
 * to the pager. getExtraViewsForBundle inflates the views from that collection as well.
 */
package com.symerex.client.nfl2010;

import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;

import com.symerex.client.nfl2010.customcontrols.NFLTabbedViewPager;
import com.symerex.client.nfl2010.customcontrols.ScreenCollection;
import com.symerex.client.nfl2010.ui.actionbar.ActionBarActivity;

public class HelpActivity extends ActionBarActivity {

	ViewPager mPager;
	NFLTabbedViewPager mViewPager;

	ScreenCollection screens = null;
	

	
	public HelpActivity() {		
		super("help");		
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {

		// Filled before super.onCreate, so screens is already non-null and complete if the base
		// creation calls getExtraViewsForBundle.
		screens = new ScreenCollection();
		screens.addScreen("about", R.layout.about,"");
		screens.addScreen("faq", R.layout.faq,"");
		screens.addScreen("terms", R.layout.terms,"");
		
		super.onCreate(savedInstanceState);
		mViewPager = (NFLTabbedViewPager) findViewById(R.id.view_pager_tabs);
		
		mViewPager.addScreens(screens);
		
    }

    @Override
    protected void onPause() {
        super.onPause();

    }

	@Override
    protected void onResume() {
        super.onResume();

    }
	
	@Override
	public View[] getExtraViewsForBundle(LayoutInflater inflater) {
		
		// Inflates the three registered layouts in the order they were added.
		return screens.getInflatedViews(inflater);
	}
	
}// End class
