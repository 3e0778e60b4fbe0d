/*
 * Tabbed settings activity with five pages: favorite team, alerts, video quality, language and one
 * more layout. The pages are held in one ScreenCollection that is given to the tabbed view pager
 * and also inflated for the base class through getExtraViewsForBundle.
 */
package com.symerex.client.nfl2010;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;

import com.symerex.client.nfl2010.customcontrols.NFLTabbedViewPager;
import com.symerex.client.nfl2010.customcontrols.ScreenCollection;
import com.symerex.client.nfl2010.ui.actionbar.ActionBarActivity;

public class SettingsActivity extends ActionBarActivity
{
    NFLTabbedViewPager mViewPager;
    ScreenCollection screens = null;

	public SettingsActivity(){
		super("settings");
	}
	
	
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // Filled before super.onCreate, so the collection is non-null if the base class asks for
        // its views during its own onCreate; tab order follows the order of the addScreen calls.
        screens = new ScreenCollection();
        screens.addScreen("favorite_team",R.layout.favorite_team,"");
        screens.addScreen("settings_alerts",R.layout.settings_alerts,"");
        screens.addScreen("video_quality",R.layout.video_quality,"");
        screens.addScreen("language_selection",R.layout.language_selection,"");
        screens.addScreen("facebook",R.layout.facebook,"");
        super.onCreate(savedInstanceState);
        // Looked up after super.onCreate and given the same five screens.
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
    public View[] getExtraViewsForBundle(LayoutInflater inflater)
    {
        return  screens.getInflatedViews(inflater);
    }
    
    
    
}
