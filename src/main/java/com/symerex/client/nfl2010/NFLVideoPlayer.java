/*
 * Video activity that toggles an upper detail bar with a vertical slide. Touches go to the video
 * view first, and only unconsumed ones reach a gesture detector, whose confirmed single tap
 * toggles the bar. A single Timer, set only by startTimer and cleared by cancelTimer, runs the
 * same toggle on the UI thread. After each resume the toggle runs after 3000 ms, and a bar shown
 * by a toggle hides again after 5000 ms. onResume measures the bar and both playback-control
 * strips before arming the first timer, so the slide distances are known.
 */
package com.symerex.client.nfl2010;

import android.content.Context;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.symerex.client.nfl2010.customcontrols.MobiHorizontalCarousel;
import com.symerex.client.nfl2010.customcontrols.NFLPlaybackControl;
import com.symerex.client.nfl2010.ui.actionbar.ActionBarActivity;
import com.symerex.client.ui.android.AndroidMobiVideoView;

import java.util.Timer;
import java.util.TimerTask;

public class NFLVideoPlayer extends ActionBarActivity {

	final Context context = this;
	LinearLayout mVideoDetailBar;
	NFLPlaybackControl mVodPlaybackControls;
	NFLPlaybackControl mLivePlaybackControls;
	AndroidMobiVideoView mVideoPlayer;
	private Timer mTimer;
	private GestureDetector gestureScanner;

	/**
	 * A confirmed single tap, meaning one not followed by a second tap, toggles the bar and is
	 * reported as consumed; down and fling events are reported as unhandled.
	 */
	GestureDetector.SimpleOnGestureListener simpleOnGestureListener = new GestureDetector.SimpleOnGestureListener() {

		@Override
		public boolean onDown(MotionEvent event) {
			return false;
		}

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2,
				float velocityX, float velocityY) {
			return false;
		}

		@Override
		public boolean onSingleTapConfirmed(MotionEvent e) {
			handleDrawerMovement();
			return true;
		}

	};

	/**
	 * Natural height of the detail bar in pixels, measured in onResume and used as the slide
	 * distance in both directions.
	 */
	int mDetailBarHt;
	/**
	 * Delays in milliseconds: the first is used after every resume, and the second before a bar
	 * just shown by a toggle hides itself again.
	 */
	private final long INIT_TIME_INTERVAL = 3000;
	private final long REGULAR_TIME_INTERVAL = 5000;
	
	public NFLVideoPlayer(){
		super("videoplayer");
		System.out.println("NFL Video Player");
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
        mVideoDetailBar = (LinearLayout) findViewById(R.id.upper_drawer);
        mVodPlaybackControls = (NFLPlaybackControl) findViewById(R.id.vod_video_playback_controls);
        mLivePlaybackControls = (NFLPlaybackControl) findViewById(R.id.live_video_playback_controls);

        // Each strip holds its own btn_left and btn_right, so they are looked up inside the strip,
        // and each button pages that strip's carousel one page back or forward.
        final MobiHorizontalCarousel carousel = (MobiHorizontalCarousel) mLivePlaybackControls
                .findViewById(R.id.video_scores_strip);
        final ImageButton buttonleft = (ImageButton) mLivePlaybackControls.findViewById(R.id.btn_left);
        buttonleft.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                carousel.previousPage();
            }

        });
        final ImageButton buttonRight = (ImageButton) mLivePlaybackControls.findViewById(R.id.btn_right);
        buttonRight.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                carousel.nextPage();
            }

        });

        final MobiHorizontalCarousel carousel2 = (MobiHorizontalCarousel) mVodPlaybackControls
                .findViewById(R.id.video_tile_table);
        final ImageButton buttonleft1 = (ImageButton) mVodPlaybackControls.findViewById(R.id.btn_left);
        buttonleft1.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                carousel2.previousPage();
            }

        });
        final ImageButton buttonRight1 = (ImageButton) mVodPlaybackControls.findViewById(R.id.btn_right);
        buttonRight1.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                carousel2.nextPage();
            }

        });

        mVideoPlayer = (AndroidMobiVideoView) findViewById(R.id.video_playback_element);

		gestureScanner = new GestureDetector(simpleOnGestureListener);
	}

	// Returns the id of the container that holds the action bar
	@Override
	public int getContainerLayoutForActionBar(View contentView) {
		return R.id.actionbar_frame;
	}

	@Override
	protected void onStop() {
		// Stops a pending toggle from touching the views while the activity is stopped.
		cancelTimer();
		super.onStop();
	}

	@Override
	protected void onResume() {
		super.onResume();
		if(mVideoDetailBar != null){
			// measure(0, 0) passes an unspecified size spec, so each view reports its natural
			// height even while GONE; each strip keeps its height through setAnimHeight.
			mVideoDetailBar.measure(0, 0);
			mDetailBarHt = mVideoDetailBar.getMeasuredHeight();
		}
		if(mVodPlaybackControls != null){
			mVodPlaybackControls.measure(0, 0);
			mVodPlaybackControls.setAnimHeight(mVodPlaybackControls.getMeasuredHeight());
		}
		if(mLivePlaybackControls != null){
			mLivePlaybackControls.measure(0, 0);
			mLivePlaybackControls.setAnimHeight(mLivePlaybackControls.getMeasuredHeight());
		}
		// startTimer drops any earlier timer first; if the bar starts visible, this toggle hides
		// it after 3000 ms.
		startTimer(INIT_TIME_INTERVAL);
	}

	/**
	 * Slides the view over 500 ms, from -animHeight to 0 when showing and from 0 to -animHeight
	 * when hiding. With a 120 px bar, a show starts 120 px above its resting place. The visibility
	 * argument only picks the direction, because the end handler inverts whatever visibility the
	 * bar has at that moment.
	 */
	private void setVideoDetailbarVisibility(View v, int visibility, int animHeight) {
		// Raises the bar and both strips above the video view so the slide is drawn on top.
		mVideoDetailBar.bringToFront();
		mVideoDetailBar.requestLayout();
		mLivePlaybackControls.bringToFront();
		mLivePlaybackControls.requestLayout();
		mVodPlaybackControls.bringToFront();
		mVodPlaybackControls.requestLayout();

		final TranslateAnimation translateAnimation = new TranslateAnimation(
				0, 0, visibility == View.VISIBLE ? -animHeight : 0,
						visibility == View.VISIBLE ? 0 : -animHeight);

		translateAnimation.setDuration(500);
		// Without fill-after the view returns to its layout position, and the visibility flip in
		// onAnimationEnd decides whether it stays shown.
		translateAnimation.setFillAfter(false);
		translateAnimation.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationEnd(Animation arg0) {
				int videoDetailbarVisibility = mVideoDetailBar.getVisibility();
				mVideoDetailBar.setVisibility(videoDetailbarVisibility == View.VISIBLE ? View.GONE : View.VISIBLE);    		
			}
			@Override
			public void onAnimationRepeat(Animation animation) {}
			@Override
			public void onAnimationStart(Animation animation) {}
		});	   	    

		v.startAnimation(translateAnimation);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		boolean result = mVideoPlayer.onTouchEvent(event);
		if(!result && gestureScanner != null){
			result = gestureScanner.onTouchEvent(event);
		}
		return result;
	}

	/**
	 * Runs only if all three views were found. It reads the current visibility, which changes only
	 * when a slide ends. Hiding cancels the timer, while showing arms the 5000 ms auto-hide, and
	 * both strips are notified after every toggle.
	 */
	private void handleDrawerMovement(){
		if(mVideoDetailBar != null && mLivePlaybackControls != null && mVodPlaybackControls != null){
			int detailBarVisibility = mVideoDetailBar.getVisibility();
			
			if(detailBarVisibility == View.VISIBLE){
				setVideoDetailbarVisibility(mVideoDetailBar, View.GONE, mDetailBarHt);
				cancelTimer();
			}
			else{
				setVideoDetailbarVisibility(mVideoDetailBar, View.VISIBLE, mDetailBarHt);
				startTimer(REGULAR_TIME_INTERVAL);
			}

			mLivePlaybackControls.onTouch();
			mVodPlaybackControls.onTouch();
		}
		
	}

	/**
	 * Can be called repeatedly, since a null field means nothing is pending; a cancelled Timer
	 * cannot be reused, so the field is cleared.
	 */
	public void cancelTimer() {
		if(mTimer != null){
			mTimer.cancel();
			mTimer = null;
		}
	}

	/**
	 * Replaces any pending timer with one that fires once after duration ms. The task runs on the
	 * Timer's own thread, so it posts the toggle through runOnUiThread, because views may only be
	 * changed on the UI thread.
	 */
	public void startTimer(long duration) {
		cancelTimer();
		mTimer = new Timer();

		mTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						handleDrawerMovement();
					}
				});

			}
		}, duration);

	}
}
