/*
 * Activity for the "live_audio" key in NFLMobileApp's screen map. It passes that name to
 * ActionBarActivity, logs once and adds no behaviour of its own.
 */
package com.symerex.client.nfl2010;

import android.os.Bundle;

import com.symerex.client.nfl2010.ui.actionbar.ActionBarActivity;

public class NFLAudioActivity extends ActionBarActivity {
    
    public NFLAudioActivity() {
    	super("live_audio");
        System.out.println("NFL audio screen");
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }    
}
