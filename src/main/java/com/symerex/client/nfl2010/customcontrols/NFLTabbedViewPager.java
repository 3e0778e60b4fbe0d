/*
 * Couples a ViewPager and a ViewPagerSwipeyTab child, both named by required attributes, to make
 * paging look endless. The pager works on raw adapter positions (mPseudoCurrItem), and the screen
 * index (mCurrItem) is the raw position modulo the screen count. Screens come either from a
 * ScreenCollection through addScreens(ScreenCollection), or from bundle, layout and name triples
 * gathered by addScreens(String, ...) and loaded by setCurrentItem. The private listener converts
 * raw positions to indices and forwards them to the tab strip, to the delegate (1-based) and to an
 * optional external listener. onFinishInflate must run before the other methods, because it finds
 * the children and creates the adapter.
 */
package com.symerex.client.nfl2010.customcontrols;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;

import com.symerex.client.nfl2010.R;
import com.symerex.client.nfl2010.adapters.NFLTabbedViewPagerAdapter;
import com.symerex.client.ui.UiCustomView;

import java.util.LinkedHashMap;

/**
 * A layout which handles interaction between a view pager and its indicator.
 * 
 */
public class NFLTabbedViewPager extends RelativeLayout implements UiCustomView {

    private ViewPager mPager;
    private ViewPagerSwipeyTab mTab;
    
    private NFLTabbedViewPagerAdapter mAdapter;
    /**
     * Screen count used by getScreenCount when no ScreenCollection is set.
     */
    private int mNumPages;
    private int mCurrItem = 0;
    private int mPseudoCurrItem;


    private ScreenCollection screenCollection = null;
    private UiCustomViewDelegate delegate = null;
    /**
     * Keyed by bundle name in insertion order, so pages and labels line up by position. Re-adding
     * a name replaces its values but keeps its first position.
     */
    private LinkedHashMap<String, Integer> screenList = new LinkedHashMap<String, Integer>();
    private LinkedHashMap<String, String> screenNameList = new LinkedHashMap<String, String>();
    /**
     * Receives screen indices, not raw pager positions.
     */
    private ViewPager.OnPageChangeListener externalListener = null;

    private final int mPagerId;
    private final int mTabId;

    public NFLTabbedViewPager(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.NFLTabbedViewPager, defStyle, 0);
        // Index 0 names the pager child and index 1 the tab child; 0 means the attribute is
        // missing.
        int pagerId = a.getResourceId(0, 0);
        if (pagerId == 0) {
            throw new IllegalArgumentException("The pager attribute is required and must refer "
                    + "to a valid child.");
        }
        int tabId = a.getResourceId(1, 0);
        if (tabId == 0) {
            throw new IllegalArgumentException("The tab attribute is required and must refer "
                    + "to a valid child.");
        }
        mPagerId = pagerId;
        mTabId = tabId;

        a.recycle();
    }

    public NFLTabbedViewPager(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }
    
    /**
     * Only records the screen. It takes effect on the next setCurrentItem call, which rebuilds the
     * adapter from these maps.
     */
    public void addScreens(String bundleName, Integer layoutid, String screenName) {
            Log.i("TABBEDVIEWPAGER", "Adding Screens! " + layoutid.toString());
            screenList.put(bundleName, layoutid);
            screenNameList.put(bundleName, screenName);
    }

    @Override
    protected void onFinishInflate() {
        mPager = (ViewPager) findViewById(mPagerId);
        if (mPager == null) {
            throw new IllegalArgumentException("The pager attribute must refer to an existing child.");
        }

        mTab = (ViewPagerSwipeyTab) findViewById(mTabId);
        if (mTab == null) {
            throw new IllegalArgumentException("The tab attribute must refer to an existing child.");
        }

        init();
    }

    /**
     * The internal listener is attached here once. setOnPageChangeListener stores a second
     * listener and does not replace this one.
     */
    private void init() {
        mPager.setOnPageChangeListener(listener);
        mAdapter = new NFLTabbedViewPagerAdapter(this.getContext());
        
        mTab.setParentContainer(this);
    }

    /**
     * Puts the given adapter on the pager in place of the internal one. The listener's end jumps
     * still read mAdapter's count.
     */
    public void setAdapter(PagerAdapter adapter) {
    	Log.i("Delegate", "...has been set");
        mPager.setAdapter(adapter);
    }
    
    public void setOnPageChangeListener(ViewPager.OnPageChangeListener del) {
    	externalListener = del;
    }

    /**
     * Moves the raw position with no bound check. The jump away from either end happens when
     * scrolling goes idle.
     */
    public void nextPage() {
    	mPseudoCurrItem++;    
        mPager.setCurrentItem(mPseudoCurrItem, true);
    }

    public void previousPage() {
    	mPseudoCurrItem--;
        mPager.setCurrentItem(mPseudoCurrItem, true);
    }
    
    public void addScreens(ScreenCollection screens) {
        screenCollection = screens;
        
        // mNumPages and the labels are taken from the collection in index order, so tab i shows
        // screen i's name.
        mNumPages = screenCollection.getNumberOfScreens();
        
        mAdapter.setScreenCollection(screens);
        mPager.setAdapter(mAdapter);
        
        String[] labels = new String[mNumPages];
        
        for (int i = 0; i < mNumPages; i++) {
            labels[i] = screenCollection.getScreenName(i);
        }
        
        for (int i = 0; i < labels.length; i++) {
            Log.i("NFLTabbedViewPager", "Label : " + labels[i]);
        }

        mTab.setTabLabels(labels);
        
        // Starts in the middle of the adapter so the user can scroll either way. With a count of
        // 100, the raw start is 50.
        mPseudoCurrItem = mAdapter.getCount()/2;
        mPager.setCurrentItem(mPseudoCurrItem);
    }

    /**
     * Rebuilds the pager from the bundle maps, which makes it the loading step for the
     * addScreens(String, ...) path. The raw position is item plus a fixed offset of two; for
     * example, item 0 gives raw 2.
     */
    public void setCurrentItem(int item) {
    	
    	// This count becomes getScreenCount's result when no ScreenCollection is set.
    	mNumPages = screenList.size();
    	
        int[] pages = new int[mNumPages];

        int counter = 0;
        for(String layout : screenList.keySet()) {
        	pages[counter++] = screenList.get(layout);
        }
       
        mAdapter.loadPages(pages);
        
        mPager.setAdapter(mAdapter);
        
        String[] labels = new String[screenNameList.size()];
        
        counter = 0;
        for(String label : screenNameList.keySet()) {
        	labels[counter++] = screenNameList.get(label);	
        }
        
        for (int i = 0; i < labels.length; i++) {
            Log.i("NFLTabbedViewPager", "Label : " + labels[i]);
        }

        mTab.setTabLabels(labels);
        mCurrItem = item;
        mPseudoCurrItem = mCurrItem + 2;
        mPager.setCurrentItem(mPseudoCurrItem);
    }
    
    
    public View[] getInflatedViews(LayoutInflater inflater) {
    	return mAdapter.getExtraViewsForBundle(inflater);
	}

    /**
     * Only id 33 is handled; every other id returns null. For example, mCurrItem 0 returns 1.
     */
    public Object getProperty(int attributeid) {
        Object result = null;

        switch (attributeid) {
        case 33: // current page index, 1-based
            result = mCurrItem + 1;
            break;
        }
        return result;
    }

    public void setDelegate(UiCustomViewDelegate del) {
        delegate = del;
    }

    public boolean setProperty(int attributeid, Object value) {

        boolean retval = false;

        switch (attributeid) {
        // Ids 11 and 22 show the labels and rename screen i to label i, but only when a
        // ScreenCollection is set. They return true even when the value is ignored.
        case 11:
        case 22:
            if (value instanceof String[]) {
                final String[] labels = (String[]) value;
                if (screenCollection != null) {
                    mTab.setTabLabels(labels);
                    for (int i = 0; i<labels.length; i++) {
                        screenCollection.setScreenName(labels[i], i);
                    }
                }
            }
            retval = true;
            break;    
        case 33: // current page index, 1-based
        	final int item = (Integer) value;
        	Log.i("NFLTabbedViewPager", "Set Page to : " + item);
            // The value is 1-based. The pager moves to that screen within the repeat it stands
            // in: with 5 screens, raw 16 (index 1) and value 3 give index 2 and raw 17.
            mCurrItem = item - 1;
            mPseudoCurrItem += mCurrItem - mPseudoCurrItem % screenCollection.getNumberOfScreens();
            mPager.setCurrentItem(mPseudoCurrItem, false);
            // Refreshes the tab strip after the jump, which is made without animation.
            mTab.refreshLayout();
            retval = true;
            break;
        }
        return retval;
    }

    private int getScreenCount() {
        // The collection's count takes precedence over mNumPages.
        return screenCollection != null ? screenCollection.getNumberOfScreens() : mNumPages;
    }

    private ViewPager.OnPageChangeListener listener = new ViewPager.OnPageChangeListener() {

        public void onPageSelected(int position) {
        	mPseudoCurrItem = position;
        	// Raw position modulo screen count gives the screen index; with 3 screens, position 16
        	// is index 1. Needs at least one screen added first.
        	mCurrItem = mPseudoCurrItem % getScreenCount();
            Log.i("NFLTabbedViewPager", "Current Page is : " + mCurrItem + "  :  " + position);
            mTab.onPageSelected(mCurrItem);
            if (null != delegate) {
                // The delegate gets a 1-based page, with the other two arguments fixed at -1. The
                // external listener gets the 0-based index.
                delegate.onChange(mCurrItem + 1, -1, -1);
            }
            if (externalListener != null) {
            	externalListener.onPageSelected(mCurrItem);
            }
        }

        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        	// position is the leftmost page being shown during a drag, so the index can lag the
        	// page being scrolled toward.
        	mPseudoCurrItem = position;
            mCurrItem = mPseudoCurrItem % getScreenCount();
            mTab.onPageScrolled(mCurrItem, positionOffset, positionOffsetPixels);
            if (externalListener != null) {
            	externalListener.onPageScrolled(mCurrItem, positionOffset, positionOffsetPixels);
            }
        }

        public void onPageScrollStateChanged(int state) {
            mTab.onPageScrollStateChanged(state);
            
            // When scrolling stops at either end, jump back to the middle so paging appears endless
        	if (state == ViewPager.SCROLL_STATE_IDLE) {
        		if (mPseudoCurrItem == 0) {
                	// With a count of 100, raw 0 jumps to 50 and raw 99 jumps to 49, without
                	// animation.
                	mPseudoCurrItem = mAdapter.getCount()/2;
                    mPager.setCurrentItem(mPseudoCurrItem, false);
        		} else if (mPseudoCurrItem == mAdapter.getCount()-1) {
        			mPseudoCurrItem = mAdapter.getCount()/2 - 1;
        			mPager.setCurrentItem(mPseudoCurrItem, false);
        		}                
            }
            
            if (externalListener != null) {
            	externalListener.onPageScrollStateChanged(state);
            }
            
        }
    };
}
