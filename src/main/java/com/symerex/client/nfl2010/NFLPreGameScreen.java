/*
 * Game-center screen before kickoff, reached through the "gc_pregame" key. onCreate registers five
 * tabs, runs ActionBarActivity's setup and gives the tabs to the NFLTabbedViewPager.
 * getExtraViewsForBundle supplies their views, and startActivity finishes this screen when another
 * game-center screen is opened.
 */
package com.symerex.client.nfl2010;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;

import com.symerex.client.nfl2010.customcontrols.NFLTabbedViewPager;
import com.symerex.client.nfl2010.customcontrols.ScreenCollection;
import com.symerex.client.nfl2010.ui.actionbar.ActionBarActivity;

public class NFLPreGameScreen extends ActionBarActivity {
	
	NFLTabbedViewPager mViewPager;
	ScreenCollection screens = null;
	
    public NFLPreGameScreen() {
    	super("gc_pregame");
        System.out.println("NFLPreGameScreen");
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	
    	// screens is filled before super.onCreate because getExtraViewsForBundle dereferences it
    	// and would throw NullPointerException if called first.
    	screens = new ScreenCollection();    	
    	screens.addScreen("preview", R.layout.preview, "");
    	screens.addScreen("match_up", R.layout.match_up, "");
    	screens.addScreen("injuries", R.layout.injuries, "");
    	screens.addScreen("alerts", R.layout.alerts, "");
    	screens.addScreen("leaders", R.layout.leaders, "");    	
    	
    	super.onCreate(savedInstanceState);
        // Only found after super.onCreate, so it is null before that call.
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
    public void startActivity(Intent intent) {
    	// The target starts first. If its data is "gc_pregame", "gc_live" or "gc_final", the names
    	// NFLMobileApp.getNavigationIntent puts in the Uri, this screen finishes; otherwise it
    	// stays underneath.
    	super.startActivity(intent);
    	if (intent.getData() != null) {    		
    		String bundleName = intent.getData().toString();
    		if (bundleName != null && (bundleName.equals("gc_pregame") || bundleName.equals("gc_live") || bundleName.equals("gc_final"))) {
    			System.out.println("Finishing PreGame Activity");
    			finish();
    		}
    	}
    }
    
    @Override
    public View[] getExtraViewsForBundle(LayoutInflater inflater){  
    	// This screen keeps no reference to any single tab view; the views go straight back to the
    	// caller.
    	return screens.getInflatedViews(inflater);
    }
}
