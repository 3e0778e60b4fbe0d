/*
 * Home screen that combines five tabbed pages, a rotating tile carousel with a page indicator, a
 * video tile with a banner and full-screen button, and a sliding drawer. Taps on the video,
 * gesture callbacks, the carousel's visibility callback and a one-shot timer all route through
 * handleSingleTouch. handleSingleTouch toggles the button and banner together and moves the drawer
 * to match. The carousel, indicator and gesture detector are wired in onResume. The timer is
 * cancelled in onStop and the detector is dropped in onPause.
 */
package com.symerex.client.nfl2010;

import android.os.Bundle;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.Spinner;

import com.symerex.client.luaj.AbstractUiLib;
import com.symerex.client.nfl2010.customcontrols.ButtonNFLBold;
import com.symerex.client.nfl2010.customcontrols.CirclePageIndicator;
import com.symerex.client.nfl2010.customcontrols.MobiGalleryCarousel;
import com.symerex.client.nfl2010.customcontrols.NFLSlidingDrawer;
import com.symerex.client.nfl2010.customcontrols.NFLTabbedViewPager;
import com.symerex.client.nfl2010.customcontrols.ScreenCollection;
import com.symerex.client.nfl2010.ui.NFLHomeTileBannerLayout;
import com.symerex.client.nfl2010.ui.actionbar.ActionBarActivity;
import com.symerex.client.nfl2010.ui.actionbar.ActionBarHelperBase;
import com.symerex.client.ui.UiCustomView;
import com.symerex.client.ui.android.AndroidMobiVideoView;

import java.util.Timer;
import java.util.TimerTask;

public class HomeScreen extends ActionBarActivity implements View.OnTouchListener, MobiGalleryCarousel.carousalInterface {

	ScreenCollection screens = null;
Spinner mNavbarSpinner;
	
Button btnBreakingNews = null;
    RelativeLayout mHomeTileOverlay;
    NFLHomeTileBannerLayout mTileBanner;
    AndroidMobiVideoView mTileLayout;
    NFLTabbedViewPager mViewPager;
    ButtonNFLBold mFullScreenVideoBtn;
    MobiGalleryCarousel mGalleryCarousel;
    NFLSlidingDrawer mSlidingDrawer;
    /**
     * Holds at most one pending auto-toggle; startTimer replaces it and cancelTimer clears it.
     */
    private Timer mTimer;
    CirclePageIndicator mIndicator;
    private final long INIT_TIME_INTERVAL = 3000; // This is the initial time interval to show the custom views
    private final long REGULAR_TIME_INTERVAL = 5000; // This is the regular time interval to show the custom views

	public HomeScreen() {		
		super("home");
		System.out.println("HomeScreen");
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
        // The page collection is filled before super.onCreate, so getExtraViewsForBundle can
        // inflate these five layouts in this order.
        screens = new ScreenCollection();
		screens.addScreen("home_scores", R.layout.home_scores,"");
		screens.addScreen("home_media", R.layout.home_media,"");
		screens.addScreen("home_standings", R.layout.home_standings,"");
		screens.addScreen("home_fantasy", R.layout.home_fantasy,"");
		screens.addScreen("home_fav_team", R.layout.home_fav_team,"");
		
		RelativeLayout spinnerLayout;
		// The spinner row is inflated without a parent and handed to the action-bar helper as its
		// drop-down, also before the base creation. The spinner inside it is kept so onStart can
		// reset it.
		spinnerLayout = (RelativeLayout) getLayoutInflater().inflate(R.layout.action_spinner,null);
		mNavbarSpinner = (Spinner) spinnerLayout.findViewById(R.id.home_menu_table);
		
		ActionBarHelperBase actionBar = (ActionBarHelperBase) getActionBarHelper();
		actionBar.addDropDown(spinnerLayout);
		
		super.onCreate(savedInstanceState);
		mViewPager = (NFLTabbedViewPager) findViewById(R.id.view_pager_tabs);
		
		mViewPager.addScreens(screens);
		
	    mSlidingDrawer = (NFLSlidingDrawer) findViewById(R.id.home_sliding_drawer);
        // The delegate reacts only to the drawer's "open" change.
        mSlidingDrawer.setDelegate(new SlidingDrawerDelegate());
        mTileLayout = (AndroidMobiVideoView) findViewById(R.id.video_playback_element);
        mTileBanner = (NFLHomeTileBannerLayout) findViewById(R.id.home_tile_banner);
        mFullScreenVideoBtn = (ButtonNFLBold) findViewById(R.id.btn_full_screen);
	}
	
    @Override
    public void onUserInteraction(){
        super.onUserInteraction();
        mGalleryCarousel.onUserInteraction();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Each return to the screen selects the first drop-down entry and restarts tile rotation.
        // The carousel stays null until the first onResume assigns it, hence the check.
        if (mNavbarSpinner!=null)
            mNavbarSpinner.setSelection(0);
        if (mGalleryCarousel != null) {
            mGalleryCarousel.startTilesRotation();
        }
    }

    @Override
    protected void onStop() {
        // The pending auto-toggle is cancelled first so it cannot fire after the screen stops.
        cancelTimer();
        super.onStop();
        if (mGalleryCarousel!=null)
            mGalleryCarousel.stopTilesRotation();
    }

    @Override
    protected void onResume() {
        super.onResume();
        ActionBarHelperBase actionBar = (ActionBarHelperBase) getActionBarHelper();
        // Hides the title and shows the video banner on every resume, which also resets the
        // drawer's top offset to -15.
        actionBar.showTitle(false);
        setVideoDetailbarVisibility(View.VISIBLE);
        mGalleryCarousel = (MobiGalleryCarousel) findViewById(R.id.home_tiles_table);

        // Links indicator and carousel both ways: the indicator holds the gallery and is
        // registered as its listener, and this activity receives the carousel's visibility changes
        // through visibityChanged.
        mIndicator = (CirclePageIndicator) findViewById(R.id.page_control);
        mIndicator.setGallery(mGalleryCarousel);

        mGalleryCarousel.setMobiGalleryCarouselListener(mIndicator);
        mGalleryCarousel.setVisibitilityListener(this);
        View video = findViewById(R.id.video_playback_element);
        video.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                handleSingleTouch();
            }
        });
        // A new detector is built on every resume because onPause sets both references to null.
        mOnGesture = new MySimpleOnGestureListener();
        mGesture = new GestureDetector(this, mOnGesture);
        if (mTileBanner != null) {
            // measure(0, 0) passes unspecified size specs, so the measured height is the banner's
            // own wanted height, which is then given to setAnimHeight.
            mTileBanner.measure(0, 0);
            mTileBanner.setAnimHeight(mTileBanner.getMeasuredHeight(), this);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        mGesture = null;
        mOnGesture = null;
    }

	
	@Override
	public View[] getExtraViewsForBundle(LayoutInflater inflater) {
		
		View [] views = screens.getInflatedViews(inflater);
		return views;
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		int action = event.getAction();
        // The detector sees every event first, and only an ACTION_UP that it does not consume is
        // treated as a tap here. Because onDown returns true, the detector reports the down event
        // as consumed.
        boolean retvalue= mGesture.onTouchEvent(event);
        if (!retvalue){
        	if (action == MotionEvent.ACTION_UP) {
        		handleSingleTouch();
        	}
        }
		return retvalue;
	}
    private GestureDetector mGesture;
	private GestureDetector.OnGestureListener mOnGesture;


    private class MySimpleOnGestureListener extends GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            // Handling has been delegate to onTouchListener so that we can capture other type of events and still react to single taps
            return true;
        }

        @Override
        public boolean onDown(MotionEvent e) {
            return true;
        }

        /**
         * A double tap calls onDoubleTap instead of onSingleTapConfirmed, so one single tap and
         * one double tap each toggle exactly once.
         */
        @Override
        public boolean onDoubleTap(MotionEvent e) {
            handleSingleTouch();
            return true;
        }

        @Override
        public boolean onDoubleTapEvent(MotionEvent e) {
            return true;
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            handleSingleTouch();
            return true;
        }
    }

    private void handleSingleTouch(){
        // Does nothing while the video view is not on screen or the banner is still animating, so
        // a rapid tap or a timer firing mid-animation leaves the state as it is.
        if (mTileLayout.isShown() && mTileBanner != null && mFullScreenVideoBtn != null)
        {
            final boolean isPrevAnimInProgress  = mTileBanner.isAnimationInProgress();
            if (!isPrevAnimInProgress){
                final int visibility = mFullScreenVideoBtn.getVisibility();
                // The button's visibility is the toggle state. If it is visible, both the button
                // and banner are hidden and the timer is dropped. Otherwise both are shown and a
                // hide is scheduled, e.g. a tap at 0 ms shows them and the timer's call at 5000 ms
                // finds the button visible and hides them again.
                if (visibility == View.VISIBLE){
                    mFullScreenVideoBtn.setVisibility(View.GONE);
                    setVideoDetailbarVisibility(View.INVISIBLE);
                    cancelTimer();
                }
                else{
                    mFullScreenVideoBtn.setVisibility(View.VISIBLE);
                    setVideoDetailbarVisibility(View.VISIBLE);
                    startTimer(REGULAR_TIME_INTERVAL);
                }
            }
        }
    }

    private void setVideoDetailbarVisibility(int visibility){
        setTileBannerOffset(visibility);
        mTileBanner.setBannerVisibility(visibility);
    }

    public void setTileBannerOffset(int visibility){
        // When the banner is hidden, the drawer moves up over its height.
        if (visibility == View.INVISIBLE){
            // For a banner 120 px tall the offset becomes -120. VISIBLE and GONE both take the
            // else branch and give -15.
            mSlidingDrawer.setTopOffset(-mTileBanner.getHeight());
        }
        else{
            mSlidingDrawer.setTopOffset(-15);
        }
    }

    public void cancelTimer(){
        if (mTimer != null){
            mTimer.cancel();
            mTimer = null;
        }
    }

    public void startTimer(long duration){
        // A cancelled Timer cannot be scheduled again, so each start cancels any earlier task and
        // creates a fresh Timer.
        cancelTimer();
        mTimer = new Timer();
        mTimer.schedule(new TimerTask(){
            @Override
            public void run() {
                // TimerTask runs on the timer's own background thread, and the toggle changes
                // views, so it is posted to the UI thread.
                runOnUiThread(new Runnable(){
                    public void run() {
                        handleSingleTouch();
                    }
                });
            }
        }, duration);
    }

    private class SlidingDrawerDelegate implements UiCustomView.UiCustomViewDelegate {
        @Override
        public void onChange() {}

        @Override
        public void onChange(String property) {
            // Opening the drawer brings the banner back and restores the -15 offset; every other
            // callback here is empty.
            if ("open".equals(property)){
                setVideoDetailbarVisibility(View.VISIBLE);
            }
        }

        @Override public void onChange(int col, int row, int colspan) {}
        @Override public void onLoaded(String url, String tag) {}
        @Override public void onRowClick(AbstractUiLib.MobiTableRow row, Object[] args) {}
        @Override public void onRowLongPress(AbstractUiLib.MobiTableRow row, Object[] args) {}
        @Override public void onRowSelect(AbstractUiLib.MobiTableRow row) {}
        @Override public void onClick() {}
        @Override public void onLongPress() {}
        @Override public void onRowChange(AbstractUiLib.MobiTableRow row, Object[] args) {}
        @Override public void onChange(boolean b){}
        @Override public void onChange(long t){}
        @Override public void onChange(float t){}
        @Override public void onClick(int count) {}
        @Override public void onSwipe(String direction) {}
    }


    @Override
    public void visibityChanged(int visibility) {
        // When the carousel stops being visible, the full-screen button is shown and a 3000 ms
        // timer is set. When it fires, handleSingleTouch finds the button visible and hides it and
        // the banner, provided the video is still shown and the banner is not animating.
        if (visibility != View.VISIBLE ) {
            if(mFullScreenVideoBtn != null)
            mFullScreenVideoBtn.setVisibility(View.VISIBLE);
            startTimer(INIT_TIME_INTERVAL);
        }
    }
}
