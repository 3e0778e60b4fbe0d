/*
 * Activity that ignores the back key and finishes itself after each startActivity(Intent) call, so
 * it does not stay in the back stack.
 */
package com.symerex.client.nfl2010;

import android.content.Intent;

public class SizzleActivity extends NFLActivity {
	
	public SizzleActivity(){
		super("sizzle");
	}
	
	@Override
    public void onBackPressed(){
		
	}
 
	@Override
	public void startActivity(Intent intent) {
		super.startActivity(intent);
		finish();
	}
}
