package com.symerex.client.nfl2010;

/**
 * Class binds the startup_settings_alerts layout to this view.
 */
public class StartupSettingsAlerts extends StartupPageActivity {
	
	public StartupSettingsAlerts() {
		// Inherits finish-on-launch from StartupPageActivity, so this page leaves the back stack.
		super("startup_settings_alerts");
	}
	
}
