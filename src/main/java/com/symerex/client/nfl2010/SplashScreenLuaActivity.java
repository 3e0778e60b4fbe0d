/*
 * Splash activity that finishes itself whenever it starts another activity. Until it is finished,
 * it turns the back key into message 1025 for the application's handler instead of closing.
 */
package com.symerex.client.nfl2010;

import android.content.Intent;

import com.symerex.client.app.android.MobiCsiApplication;

public class SplashScreenLuaActivity extends NFLActivity {
	
	private boolean activityFinished = false;
	
    public SplashScreenLuaActivity(){
		super("splash");
	}
    
    @Override
	public void startActivity(Intent intent) {
		super.startActivity(intent);
		finish();
	}
    
    @Override
	public void finish() {
		super.finish();
		// Set after super.finish; from then on, back presses do nothing.
		activityFinished = true;
	}
    
    @Override
	public void onBackPressed() {
		if (!activityFinished) {
			MobiCsiApplication csiApp = (MobiCsiApplication) getApplication();
			csiApp.handler.sendEmptyMessage(1025);
		}
    }


}
