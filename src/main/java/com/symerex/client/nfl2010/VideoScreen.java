/*
 * Video section screen with swipeable tabs. onCreate fills a screen collection with four video
 * layouts, lets the base activity build its layout, then hands the collection to the tabbed pager.
 * The same collection also supplies the extra views the base class asks for.
 */
package com.symerex.client.nfl2010;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;

import com.symerex.client.nfl2010.customcontrols.NFLTabbedViewPager;
import com.symerex.client.nfl2010.customcontrols.ScreenCollection;
import com.symerex.client.nfl2010.ui.actionbar.ActionBarActivity;

/**
 * VideoScreen
 */
public class VideoScreen extends ActionBarActivity {

	NFLTabbedViewPager mViewPager;
	ScreenCollection screens = null;
	
	public VideoScreen() {
		super("videos");
	}
	
		@Override
	    protected void onCreate(Bundle savedInstanceState) {
	    	//Defines all the tabs available under this Main Menu
	      	screens = new ScreenCollection();

			screens.addScreen("videos_shows", R.layout.videos_shows,"");
	      	screens.addScreen("videos_highlights", R.layout.videos_highlights,"");
	      	screens.addScreen("videos_spotlight",R.layout.videos_spotlight,"");
	      	screens.addScreen("videos_events",R.layout.videos_events,"");
	      	
			
	      	// The collection is filled before this call, so screens is already non-null if
	      	// getExtraViewsForBundle runs during it.
	      	super.onCreate(savedInstanceState);
	      	
	      	mViewPager = (NFLTabbedViewPager)findViewById(R.id.view_pager_tabs);	
	      	mViewPager.addScreens(screens);
	
	    }
		@Override
		protected void onPause()
		{
			super.onPause();
		}
		@Override
		protected void onResume()
		{
			super.onResume();
		}
		
		
		 @Override
			public View[] getExtraViewsForBundle(LayoutInflater inflater){
				// Inflation is delegated to the collection; screens stays null until onCreate has
				// run.
				return screens.getInflatedViews(inflater);
			}
	  
}
