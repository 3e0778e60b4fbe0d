/*
 * Activity mapped to "forced_upgrade"; all behaviour comes from ActionBarActivity.
 */
package com.symerex.client.nfl2010;

import com.symerex.client.nfl2010.ui.actionbar.ActionBarActivity;

public class NFLForcedUpgrade  extends ActionBarActivity  {

	public NFLForcedUpgrade() {
		super("forced_upgrade");
	}
	
}
