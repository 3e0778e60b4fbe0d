/*
 * Activity that only passes the key social_fans to its action-bar base class.
 */
package com.symerex.client.nfl2010;

import com.symerex.client.nfl2010.ui.actionbar.ActionBarActivity;

public class SocialFansActivity extends ActionBarActivity{	
	public SocialFansActivity(){
		super("social_fans");
	}
}
