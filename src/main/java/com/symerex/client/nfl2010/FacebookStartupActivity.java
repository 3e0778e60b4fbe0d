/*
 * Startup page bound to the name "facebook_startup", with no behavior of its own.
 */
package com.symerex.client.nfl2010;

public class FacebookStartupActivity extends StartupPageActivity {

	
	public FacebookStartupActivity() {
		super("facebook_startup");
	}
}
