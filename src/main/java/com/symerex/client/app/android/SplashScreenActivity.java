/*
 * Launch activity that asks the application to start the Lua runtime and finishes itself when it
 * receives the EXIT_APP broadcast.
 */
package com.symerex.client.app.android;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;

public abstract class SplashScreenActivity extends Activity {
    
	private BroadcastReceiver exitReceiver = new BroadcastReceiver() {
		public void onReceive(Context ctx, Intent intent) {
			String action = intent.getAction();
			if (MobiCsiApplication.EXIT_APP.equals(action))
				finish();
		}
	};
	
	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// create lua system.
		MobiCsiApplication csiApp = ((MobiCsiApplication)getApplication());
		Handler hand = csiApp.handler;
		// dispatchMessage runs handleMessage on this thread at once instead of queuing, so
		// startCsi completes before onCreate returns.
		hand.dispatchMessage(hand.obtainMessage(MobiCsiApplication.START_CSI, this));
	}


    @Override
	protected void onResume() {
		// The exit receiver is registered only while the activity is resumed and removed again in
		// onPause.
		registerReceiver(exitReceiver, new IntentFilter(MobiCsiApplication.EXIT_APP));
    	super.onResume();
    }
    
    @Override
	protected void onPause() {
    	unregisterReceiver(exitReceiver);
    	super.onPause();
    }

}
