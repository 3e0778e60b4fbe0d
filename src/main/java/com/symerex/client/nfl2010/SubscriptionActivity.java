package com.symerex.client.nfl2010;

/**
 * Class binds the subscription.xml layout file to this view.
 */
public class SubscriptionActivity extends StartupPageActivity {
	
	public SubscriptionActivity() {
		// Inherits finish-on-launch from StartupPageActivity, so this page leaves the back stack.
		super("subscription");
	}

}
