/*
 * Splash activity that keeps three bit flags in currentState: finished, foreground and launching
 * another activity. Foreground changes are posted to the application as app events unless the
 * splash is handing off to another screen. Starting any activity marks the handoff and then
 * finishes the splash. The back key never closes it and may instead send message 1025 to the
 * application's handler.
 */
package com.symerex.client.nfl2010;

import android.content.Intent;
import android.os.Bundle;

import com.symerex.client.app.android.SplashScreenActivity;

public class SplashScreen extends SplashScreenActivity {

	/**
	 * Flags combined in currentState with | to set a bit and with & ~ to clear one.
	 */
	private int ACTIVITY_FINISHED_STATE = 0x01;
	private int ACTIVITY_FOREGROUND_STATE = 0x02;
	private int ACTIVITY_CHANGING_STATE = 0x04;

	private int currentState = 0x00;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.splash);
	}

	@Override
	public void finish() {
		super.finish();
		currentState |= ACTIVITY_FINISHED_STATE;
	}

	@Override
	public void onBackPressed() {

		NFLMobileApp app = (NFLMobileApp)getApplication();
		// No call to super, so back never closes the splash; message 1025 goes out only while it
		// is not finished and the application's start state equals IN_SPLASH.
		if ((currentState & ACTIVITY_FINISHED_STATE) == 0) {


			if(app.getCsiStartState() == app.IN_SPLASH)
			    app.handler.sendEmptyMessage(1025);
		}
	}

	private void postFgStatus() {
		NFLMobileApp app = (NFLMobileApp)getApplication();
		// Nothing is posted until app.sys and its event object exist; then event 33 is posted when
		// the foreground bit is set, and 32 otherwise.
		if (app.sys != null && app.sys.event != null) {
			if((currentState & ACTIVITY_FOREGROUND_STATE) ==
					ACTIVITY_FOREGROUND_STATE) {
				app.sys.event.postAppEvent(33,null,0);
			} else {
				app.sys.event.postAppEvent(32,null,0);
			}
		}
	}
	@Override
	/* (non-Javadoc)
	 * @see android.app.Activity#onPause()
	 */
	protected void onPause() {
		super.onPause();
		// Once startActivity has set the changing bit, pause and resume stop posting. For example,
		// after startActivity the state is 0x07, and onPause clears 0x02 to give 0x05, so the set
		// 0x04 bit skips the post.
		currentState &= ~ACTIVITY_FOREGROUND_STATE;
		if ((currentState & ACTIVITY_CHANGING_STATE) == 0 ) {
			postFgStatus();
		}
	}

	@Override
	/* (non-Javadoc)
	 * @see android.app.Activity#onResume()
	 */
	protected void onResume() {
		super.onResume();
		currentState |= ACTIVITY_FOREGROUND_STATE;
		if ((currentState & ACTIVITY_CHANGING_STATE) == 0 ) {
			postFgStatus();
		}
	}

	@Override
	public void startActivity(Intent intent) {
		// Set before the launch so the pause that follows is not reported.
		currentState |= ACTIVITY_CHANGING_STATE;
		super.startActivity(intent);
		finish();
	}

	/**
	 * Posts the current foreground/background state to the application.
	 */
	public void notifyAboutToLaunch() {
		// Posts even while the changing bit is set.
		postFgStatus();
	}
}
