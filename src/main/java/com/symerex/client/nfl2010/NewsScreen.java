/*
 * Tabbed activity with three pages (media, news and blogs), kept as one ScreenCollection that is
 * given to the tabbed view pager and also inflated for the base class through
 * getExtraViewsForBundle.
 */
package com.symerex.client.nfl2010;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;

import com.symerex.client.nfl2010.customcontrols.NFLTabbedViewPager;
import com.symerex.client.nfl2010.customcontrols.ScreenCollection;
import com.symerex.client.nfl2010.ui.actionbar.ActionBarActivity;

public class NewsScreen extends ActionBarActivity
{
    NFLTabbedViewPager mViewPager;
    ScreenCollection screens = null;

	public NewsScreen(){
		super("news");
		System.out.println("News");
	}
	
	
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // Filled before super.onCreate, so the collection is already non-null if the base class
        // calls getExtraViewsForBundle during its own onCreate.
        screens = new ScreenCollection();
        screens.addScreen("media_content", R.layout.media_content,"");
        screens.addScreen("news_content",R.layout.news_content,"");
        screens.addScreen("blogs",R.layout.blogs,"");
        super.onCreate(savedInstanceState);
        // Looked up after super.onCreate and given the same three screens.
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
