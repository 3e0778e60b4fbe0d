package com.symerex.client.nfl2010;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;

import com.symerex.client.nfl2010.customcontrols.NFLTabbedViewPager;
import com.symerex.client.nfl2010.customcontrols.ScreenCollection;
import com.symerex.client.nfl2010.ui.actionbar.ActionBarActivity;

/**
 * Team details screen with tabbed sub-screens.
 */
public class TeamDetailsActivity extends ActionBarActivity {

	NFLTabbedViewPager mViewPager;
	ScreenCollection screens = null;
	
	public TeamDetailsActivity() {
		super("team_details");
	}
	
		@Override
	    public void onCreate(Bundle savedInstanceState)
	    {
	    	//Defines all the tabs available under this Main Menu
	      	screens = new ScreenCollection();
	      	//Adds those screens we want to be present as a part of 
	      	//the team details section
	      	screens.addScreen("team_profile",R.layout.team_profile, "");
	      	screens.addScreen("team_schedule", R.layout.team_schedule,"");
	      	screens.addScreen("team_player_stats", R.layout.team_player_stats,"");
	      	screens.addScreen("team_roster",R.layout.team_roster,"");
	      	screens.addScreen("team_media",R.layout.team_media,"");
	      	
			
	      	// screens is filled before super.onCreate so getExtraViewsForBundle never sees null if
	      	// the base setup calls it.
	      	super.onCreate(savedInstanceState);
	      	// Looked up after super.onCreate; findViewById returns null before a content view is
	      	// set.
	      	mViewPager = (NFLTabbedViewPager)findViewById(R.id.view_pager_tabs);	
	      	mViewPager.addScreens(screens);
	
	    }
		

		@Override
		public View[] getExtraViewsForBundle(LayoutInflater inflater){
			// Throws NullPointerException if called before onCreate has built screens.
			return screens.getInflatedViews(inflater);
		}
		
	  
}
