package com.symerex.client.nfl2010.ui.animation;

import android.os.Handler;

import com.symerex.client.nfl2010.AutoFlipLogo;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Flips an AutoFlipLogo at a fixed period until stopped. The flips run on the thread that created
 * the timer.
 */
public class FlipTimer {
	final private long TIME_INTERVAL = 5000; // in milliseconds

	private Timer mTimer;
	private Handler mHandler = new Handler();

	public FlipTimer() {
	}

	/**
	 * Replaces any running schedule, so only one logo flips.
	 */
	public void startAnimation(final AutoFlipLogo logo) {
		stopAnimation();
		mTimer = new Timer();
		mTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				mHandler.post(new Runnable() {
					public void run() {
						logo.animateView();
					}
				});
			}
		}, TIME_INTERVAL, TIME_INTERVAL);
	}

	public void stopAnimation() {
		if (mTimer != null) {
			mTimer.cancel();
			mTimer = null;
		}
		// A flip already posted by the timer thread must not run after the stop.
		mHandler.removeCallbacksAndMessages(null);
	}
}
