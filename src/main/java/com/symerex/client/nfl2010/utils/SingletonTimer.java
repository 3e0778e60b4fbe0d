package com.symerex.client.nfl2010.utils;

import com.symerex.client.sys.Callback;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Process-wide idle timer. setTimeout arms it; any user interaction (reset) starts the countdown
 * again; when the timeout passes without interaction the callback runs once, on the timer thread,
 * and the timer is no longer active.
 */
public class SingletonTimer {

	private static Timer mTimer;
	private static long mTimeout;
	private static Callback mCallback;

	private SingletonTimer() {
	}

	/**
	 * Arms the timer with a timeout in milliseconds, replacing any timer already armed.
	 */
	public static synchronized void setTimeout(long timeout, Callback callback) {
		mTimeout = timeout;
		mCallback = callback;
		schedule();
	}

	/**
	 * True from setTimeout until the callback has run.
	 */
	public static synchronized boolean isActive() {
		return mTimer != null;
	}

	/**
	 * Starts the countdown again if the timer is armed; does nothing otherwise.
	 */
	public static synchronized void reset() {
		if (mTimer != null)
			schedule();
	}

	private static void schedule() {
		if (mTimer != null)
			mTimer.cancel();
		final Timer timer = new Timer("SingletonTimer", true);
		mTimer = timer;
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				Callback cb;
				synchronized (SingletonTimer.class) {
					// A reset after this task was due has already replaced the timer.
					if (mTimer != timer)
						return;
					mTimer = null;
					cb = mCallback;
				}
				timer.cancel();
				cb.call(null);
			}
		}, mTimeout);
	}
}
