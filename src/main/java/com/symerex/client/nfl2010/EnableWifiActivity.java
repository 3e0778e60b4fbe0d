/*
 * Startup page whose single button opens the system Wi-Fi settings screen.
 */
package com.symerex.client.nfl2010;

import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;

import com.symerex.client.nfl2010.customcontrols.ButtonNFLBold;

public class EnableWifiActivity extends StartupPageActivity{

	private ButtonNFLBold wifiTurnOnButton;

	public EnableWifiActivity() {
		super("enable_wifi");
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		wifiTurnOnButton = (ButtonNFLBold)findViewById(R.id.config_enable_wifi_btn);
		wifiTurnOnButton.setOnClickListener( new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// This activity does not finish itself, so returning from the settings screen
				// lands back on this page.
				Intent wifiSettingsIntent = new Intent(Settings.ACTION_WIFI_SETTINGS);
				startActivity(wifiSettingsIntent);				
			}
			
		});
	}
	
}
