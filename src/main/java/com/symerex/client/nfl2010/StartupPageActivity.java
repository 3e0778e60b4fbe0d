/*
 * Startup screens built on this close themselves after starting another activity through
 * startActivity(Intent), keeping them off the back stack.
 */
package com.symerex.client.nfl2010;

import android.content.Intent;

import com.symerex.client.nfl2010.ui.actionbar.ActionBarActivity;

abstract public class StartupPageActivity extends ActionBarActivity {
	public StartupPageActivity(String bundleName) {
		super(bundleName);
	}

	@Override
	public void startActivity(Intent intent) {
		super.startActivity(intent);
		finish();
	}

}
