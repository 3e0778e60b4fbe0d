package com.symerex.client.nfl2010.adapters;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.symerex.client.nfl2010.customcontrols.ScreenCollection;

import java.util.ArrayList;

/**
 * Pager adapter that repeats the screens of a collection many times over so that
 * scrolling past the last tab wraps around to the first one and vice versa.
 * Each screen is inflated only once; its view is reused for every position
 * that maps to it and moved between parents when needed.
 */
public class NFLTabbedViewPagerAdapter extends PagerAdapter  {
		private ViewPager mContainer = null;
		Context mContext;
		
		//List of all the screen id's 
		private ArrayList <Integer> layoutIds = new
											ArrayList<Integer>();

		private ScreenCollection collection = null;
		private int[] screenIndexList = null;
		private View[] views;
		private ArrayList<Object>reUsedList = new ArrayList<Object>();
	
		public NFLTabbedViewPagerAdapter(Context c) {
			mContext = c;
	    }
		
		public void setScreenCollection(ScreenCollection col) {
			collection = col;
		}
			
		/*
		 * Surrounds the screen list with copies of its last two and first two entries.
		 */
		public void loadPages(int[] screenList){
			// An empty screenList throws at screenList[0]; at least one entry is required.
			int numItems = screenList.length;
			
			layoutIds.clear();
			
			//Degenerate case there is just one view 
			if (numItems < 2){
				// A single screen is simply repeated three times.
				for (int i=0;i<3;i++)
					{
						layoutIds.add(screenList[0]);
					}	
			}
			
			else{
				//adds two items directly leading into the id
				layoutIds.add(screenList[numItems-2]);
				layoutIds.add(screenList[numItems-1]);
				
				//Add all the items in this collection
				for (int i=0;i<screenList.length;i++){
					Log.i("NFLTabbedViewPagerAdapter", "Loading Page "+i);
					layoutIds.add(screenList[i]);
				}
				layoutIds.add(screenList[0]);
				layoutIds.add(screenList[1]);
			}
			
		}
		
		private View getView(LayoutInflater inf,int position){
			if (views==null){
				// One cached view per screen, created on first request.
				views = new View[collection.getNumberOfScreens()];
			}
			// Positions wrap onto screens; with 5 screens, position 12 maps to screen 2.
			int addressPosition = position%collection.getNumberOfScreens();
			View v;
			if (views[addressPosition]!=null){
				Log.i("NFLTabbedViewPagerAdapter","Entered Here atleast " +addressPosition);
				v=views[addressPosition];
			}
			else{
				v = collection.getView(inf, addressPosition);
				views[addressPosition]=v;
			}
			return v;
		}		

		public Object instantiateItem(ViewGroup container, int position){
	        mContainer = (ViewPager)container;
			Log.i("NFLTabbedViewPagerAdapter","In instantiation"+position + " : " +container.getChildCount());
	        LayoutInflater inf = (LayoutInflater) container.getContext()
	        									.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	        View v = getView(inf,position);
	        // A view can have only one parent, so the cached view is moved here and recorded so
	        // the old position's destroyItem leaves it attached.
	        if (v.getParent()!= null){
	        	Log.i("NFLTabbedViewPagerAdapter","Reused Item. Don't Instantiate"+position);
	        	reUsedList.add(v);
	        	((ViewGroup)v.getParent()).removeView(v);
	        }
	        container.addView(v, 0);
	        return v;
	    }

	    public void destroyItem(ViewGroup container, int position, Object obj) {
	       // Views recorded as moved are still shown elsewhere; each recorded move skips exactly
	       // one removal.
	       if (reUsedList.contains(obj)){
	    	   Log.i("NFLTabbedViewPagerAdapter","Reused Item. Don't Delete"+position);
	    	   reUsedList.remove(obj);
	       }
	       else{
	    	   ((ViewPager)container).removeView((View)obj);
	    	   Log.i("NFLTabbedViewPagerAdapter","Destroying Item at "+position);
	       }
	    }
    
	    @Override
	    public int getCount(){
	    	// Fifty repeats make the pager look endless; 5 screens give 250 positions.
	    	return collection.getNumberOfScreens()*50;
	    }

	    @Override
	    public boolean isViewFromObject(View v, Object obj) {
	        return v == ((View)obj);
	    }
	    
	    public View[] getExtraViewsForBundle(LayoutInflater inflater){
	    	//The number of views we need to inflate has to be the same as the
	    	//number of indices addressed by instantiateItem.
	    	int count = getCount();
	    	View [] viewsForBundle = new View[count];
	    	for (int index=0;index < count;index++){
	    		viewsForBundle[index]= getView(inflater, index);
	    	}
	    	
	    	return viewsForBundle;
	    }
}
