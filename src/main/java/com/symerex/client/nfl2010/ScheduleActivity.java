/*
 * Schedule activity with three season groups (preseason, regular season and postseason), each a
 * ScreenCollection of weekly layouts shown in its own tabbed view pager. When the base class asks
 * for extra views with a buffer view, each group is built, its pager is found inside that view and
 * given the screens, and the group's inflated views are collected. The three groups' views are
 * returned as one array in group order. Until then, both arrays hold only nulls.
 */
package com.symerex.client.nfl2010;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Spinner;

import com.symerex.client.nfl2010.customcontrols.NFLTabbedViewPager;
import com.symerex.client.nfl2010.customcontrols.ScreenCollection;
import com.symerex.client.nfl2010.ui.actionbar.ActionBarActivity;

import java.util.ArrayList;
import java.util.Arrays;

public class ScheduleActivity extends ActionBarActivity
{
    /**
     * Indexed by group: 0 preseason, 1 regular season, 2 postseason; each slot is filled by the
     * matching setup method.
     */
    NFLTabbedViewPager mViewPager[] = new NFLTabbedViewPager[3];
    ScreenCollection screens[] = new ScreenCollection[3];
    Spinner mSpinner=null;

	public ScheduleActivity(){
		super("schedule");
		
	}
	
	
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
       
        super.onCreate(savedInstanceState);
    }
    
    /**
     * Builds the group at position and returns its views, inflated with the activity's own
     * inflater rather than one passed in; any position outside 0 to 2 builds nothing and returns
     * null.
     */
    private View[] setup_spinner_rows(int position, View view_addedToBuffer)
    {
        View[] inflatedViews=null;
        switch(position)
        {
            case 0: setup_preseason_pageList(view_addedToBuffer);
            inflatedViews =  screens[position].getInflatedViews(getLayoutInflater());
                break;
            case 1: setup_regular_season_pageList(view_addedToBuffer);
            inflatedViews =  screens[position].getInflatedViews(getLayoutInflater());
                break;
            case 2: setup_post_season_pageList(view_addedToBuffer);
            inflatedViews =  screens[position].getInflatedViews(getLayoutInflater());
                break;
        }
        return inflatedViews;
    }
                
    
    /**
     * Five preseason weeks, 0 to 4, in tab order; if pre_season_viewpager is not inside
     * view_addedToBuffer, the lookup yields null and addScreens throws.
     */
    private void setup_preseason_pageList(View view_addedToBuffer)
    {
        screens[0] = new ScreenCollection();
        screens[0].addScreen("schedule_preseason_week0",R.layout.schedule_preseason_week0,"");
        screens[0].addScreen("schedule_preseason_week1",R.layout.schedule_preseason_week1,"");
        screens[0].addScreen("schedule_preseason_week2",R.layout.schedule_preseason_week2,"");
        screens[0].addScreen("schedule_preseason_week3",R.layout.schedule_preseason_week3,"");
        screens[0].addScreen("schedule_preseason_week4",R.layout.schedule_preseason_week4,"");
        mViewPager[0] = (NFLTabbedViewPager)view_addedToBuffer.findViewById(R.id.pre_season_viewpager);
        mViewPager[0].addScreens(screens[0]);
    }
            
    /**
     * Seventeen regular-season weeks, 1 to 17, in tab order, attached to the
     * regular_season_viewpager found inside the buffer view.
     */
    private void setup_regular_season_pageList(View view_addedToBuffer)
    {
        screens[1] = new ScreenCollection();
        screens[1].addScreen("schedule_regular_season_week1",R.layout.schedule_regular_season_week1,"");
        screens[1].addScreen("schedule_regular_season_week2",R.layout.schedule_regular_season_week2,"");
        screens[1].addScreen("schedule_regular_season_week3",R.layout.schedule_regular_season_week3,"");
        screens[1].addScreen("schedule_regular_season_week4",R.layout.schedule_regular_season_week4,"");
        screens[1].addScreen("schedule_regular_season_week5",R.layout.schedule_regular_season_week5,"");
        screens[1].addScreen("schedule_regular_season_week6",R.layout.schedule_regular_season_week6,"");
        screens[1].addScreen("schedule_regular_season_week7",R.layout.schedule_regular_season_week7,"");
        screens[1].addScreen("schedule_regular_season_week8",R.layout.schedule_regular_season_week8,"");
        screens[1].addScreen("schedule_regular_season_week9",R.layout.schedule_regular_season_week9,"");
        screens[1].addScreen("schedule_regular_season_week10",R.layout.schedule_regular_season_week10,"");
        screens[1].addScreen("schedule_regular_season_week11",R.layout.schedule_regular_season_week11,"");
        screens[1].addScreen("schedule_regular_season_week12",R.layout.schedule_regular_season_week12,"");
        screens[1].addScreen("schedule_regular_season_week13",R.layout.schedule_regular_season_week13,"");
        screens[1].addScreen("schedule_regular_season_week14",R.layout.schedule_regular_season_week14,"");
        screens[1].addScreen("schedule_regular_season_week15",R.layout.schedule_regular_season_week15,"");
        screens[1].addScreen("schedule_regular_season_week16",R.layout.schedule_regular_season_week16,"");
        screens[1].addScreen("schedule_regular_season_week17",R.layout.schedule_regular_season_week17,"");
        mViewPager[1] = (NFLTabbedViewPager)view_addedToBuffer.findViewById(R.id.regular_season_viewpager);
        mViewPager[1].addScreens(screens[1]);
    }
            
    /**
     * Five postseason weeks, 1 to 5, attached to the post_season_viewpager found inside the buffer
     * view.
     */
    private void setup_post_season_pageList(View view_addedToBuffer)
    {
        screens[2] = new ScreenCollection();
        screens[2].addScreen("schedule_post_season_week1",R.layout.schedule_post_season_week1,"");
        screens[2].addScreen("schedule_post_season_week2",R.layout.schedule_post_season_week2,"");
        screens[2].addScreen("schedule_post_season_week3",R.layout.schedule_post_season_week3,"");
        screens[2].addScreen("schedule_post_season_week4",R.layout.schedule_post_season_week4,"");
        screens[2].addScreen("schedule_post_season_week5",R.layout.schedule_post_season_week5,"");
        mViewPager[2] = (NFLTabbedViewPager)view_addedToBuffer.findViewById(R.id.post_season_viewpager);
        mViewPager[2].addScreens(screens[2]);
    }

    /**
     * Calls setup for positions 0, 1 and 2 in that order, so the result lists preseason views
     * first, then regular season, then postseason. Each call rebuilds that group's collection and
     * attaches it to its pager again. With 5, 17 and 5 screens, and one view per screen, the array
     * would hold 27 views.
     */
    @Override
    public  View[] getExtraViewsForBundle(LayoutInflater inflater, View view_addedToBuffer)
    {
        ArrayList<View> views = new ArrayList<View>();
        for(int i=0; i<3; i++)
        {
            views.addAll(Arrays.asList(setup_spinner_rows(i,view_addedToBuffer)));
        }
        View array[]= new View[views.size()];
        // The array is presized to the list size, so toArray fills it in place.
        array= views.toArray(array);
        return array;
    }
    
    
    
}
