/*
 * Activity that only passes the key player_detail to its action-bar base class.
 */
package com.symerex.client.nfl2010;

import com.symerex.client.nfl2010.ui.actionbar.ActionBarActivity;

public class PlayerDetailActivity extends ActionBarActivity{	
	public PlayerDetailActivity(){
		super("player_detail");
	}
}
