package com.symerex.client.nfl2010;

import com.symerex.client.nfl2010.ui.actionbar.ActionBarActivity;

/**
 * Class binds the teams.xml layout file to this view.
 */
public class TeamsActivity extends ActionBarActivity {
	public TeamsActivity() {
		super("teams");
	}
}
