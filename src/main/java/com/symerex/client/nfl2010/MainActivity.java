/*
 * Action-bar activity bound to the name "main", with no behavior of its own.
 */
package com.symerex.client.nfl2010;

import com.symerex.client.nfl2010.ui.actionbar.ActionBarActivity;

public class MainActivity extends ActionBarActivity{

	
	public MainActivity() {		
		super("main");		
	}
}
