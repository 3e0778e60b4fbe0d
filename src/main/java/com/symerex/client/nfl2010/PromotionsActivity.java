/*
 * Startup page activity that only passes the key promotions to its base class.
 */
package com.symerex.client.nfl2010;

public class PromotionsActivity extends StartupPageActivity {
	public PromotionsActivity(){
		super("promotions");
	}
}
