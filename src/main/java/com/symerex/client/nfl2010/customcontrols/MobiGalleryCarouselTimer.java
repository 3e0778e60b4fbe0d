package com.symerex.client.nfl2010.customcontrols;

import android.os.Handler;
import android.util.Log;
import android.view.View;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Moves a carousel forward on a fixed period, and waits longer before the next move after user
 * input.
 */
public class MobiGalleryCarouselTimer {
	final private long DELAY_AFTER_USER_INTERACTION = 15000;
	
	final private long TIME_INTERVAL = 10000; // in milliseconds

	private Timer mTimer;
	private Handler mHandler = new Handler();

	private MobiGalleryCarousel mPager;
	
	private Runnable Do_Task_SCROLL_PAGE = createRunnable();
	
	public MobiGalleryCarouselTimer() {
	}

	public void cancel() {
		if (mTimer != null) {
			mTimer.cancel();
			mTimer = null;
		}
	}

	public void startTimer(View pager) {
		mPager = (MobiGalleryCarousel) pager;

		rescheduleRegularTimer(TIME_INTERVAL);
	}
	
	/**
	 * Replaces any running timer so only one schedule posts pages. The first tick comes after
	 * initialDelay and later ticks every TIME_INTERVAL, e.g. after input at 15 s, then 25 s, 35 s.
	 */
	private void rescheduleRegularTimer(long initialDelay) {
		// cancel if already existed
		if (mTimer != null) {
			mTimer.cancel();
			mTimer = null;
		}
		mTimer = new Timer(); // recreate new

		// java.util.Timer runs on its own thread, so the tick only posts to mHandler. moveNext
		// runs on the thread that created mHandler.
		mTimer.schedule(new TimerTask() { // Every X seconds
					@Override
					public void run() {
						// post a runnable to the handler
						mHandler.post(Do_Task_SCROLL_PAGE); // run on UI thread
					}
				}, initialDelay, TIME_INTERVAL);
	}
	
	public void onUserInteraction() {
		// reschedule carousel timer with a longer initial delay
		rescheduleRegularTimer(DELAY_AFTER_USER_INTERACTION);
	}

	private Runnable createRunnable() {
		Runnable r = new Runnable() {
			// onUserInteraction can start the timer before startTimer sets mPager, so ticks then
			// do nothing.
			public void run() {
				Log.i("NFLViewPagerTimer", "Scrolling page...");
				if (mPager != null)
					mPager.moveNext();
			}
		};

		return r;
	}
}
