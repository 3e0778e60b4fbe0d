/*
 * Activity registered under the "article" key in NFLMobileApp; apart from that name it only logs
 * and defers to ActionBarActivity.
 */
package com.symerex.client.nfl2010;

import android.os.Bundle;

import com.symerex.client.nfl2010.ui.actionbar.ActionBarActivity;

public class NFLArticleActivity extends ActionBarActivity {
	public NFLArticleActivity() {
		super("article");
        System.out.println("NFLArticleActivity");
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
}
