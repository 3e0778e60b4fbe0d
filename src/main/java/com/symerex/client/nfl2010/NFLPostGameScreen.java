/*
 * Game-center screen for a finished game, reached through the "gc_final" key. onCreate registers
 * four tabs (recap, match_up, leaders, plays), runs ActionBarActivity's setup and gives the tabs
 * to the NFLTabbedViewPager. getExtraViewsForBundle keeps the "plays" view, in which onCreate
 * wires the overtime and quarter 4 to 1 play tables: each toggle shows or hides its table, and
 * each header row flips its toggle. startActivity closes this screen when another game-center
 * screen opens.
 */
package com.symerex.client.nfl2010;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.ToggleButton;

import com.symerex.client.nfl2010.customcontrols.MobiTableLayout;
import com.symerex.client.nfl2010.customcontrols.NFLTabbedViewPager;
import com.symerex.client.nfl2010.customcontrols.ScreenCollection;
import com.symerex.client.nfl2010.ui.actionbar.ActionBarActivity;

public class NFLPostGameScreen extends ActionBarActivity  {

	/**
	 * Found by R.id.view_pager_tabs after super.onCreate; null before that call.
	 */
	private NFLTabbedViewPager mViewPager;
	/**
	 * Filled at the start of onCreate. getExtraViewsForBundle reads it, so it must be set before
	 * that method runs.
	 */
	private ScreenCollection screens=null;
	
    public NFLPostGameScreen() {
    	super("gc_final");
        System.out.println("NFLPostGameScreen");
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	screens = new ScreenCollection();    	
    	// The order here fixes the view indices; "plays" is fourth, matching index 3 in
    	// getExtraViewsForBundle. Adding or reordering tabs means updating that index.
    	screens.addScreen("recap", R.layout.recap, "");
    	screens.addScreen("match_up", R.layout.match_up, "");
    	screens.addScreen("leaders", R.layout.leaders, "");
    	screens.addScreen("plays", R.layout.plays, "");
    	// playview, used below, is assigned only in getExtraViewsForBundle, so that method must
    	// have run by the time this call returns.
    	super.onCreate(savedInstanceState);
        mViewPager = (NFLTabbedViewPager) findViewById(R.id.view_pager_tabs);   
        mViewPager.addScreens(screens);
 		
		// Overtime section. The controls are final locals so that the anonymous listeners below
		// can capture them.
		final ToggleButton btnOT = (ToggleButton) playview.findViewById(R.id.cell_details_button_ot);    
		final MobiTableLayout otTable = (MobiTableLayout) playview.findViewById(R.id.ot_list_table);
		
 		// Checked makes the table VISIBLE; unchecked makes it GONE, so it leaves no empty space.
 		btnOT.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
		    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		    	Log.i("PLAYS","BUtton Clicked");
		    	if(isChecked) {
		    		otTable.setVisibility(View.VISIBLE);
		    	}
		    	else {
		    		otTable.setVisibility(View.GONE);
		    	}
		    }        
		});
 		// A tap anywhere on the header row inverts the toggle. setChecked fires the listener above
 		// on a real change: a checked button becomes unchecked and otTable becomes GONE.
 		RelativeLayout layoutOT = (RelativeLayout) playview.findViewById(R.id.ot_list_expander);
 		layoutOT.setOnClickListener(new View.OnClickListener() {
 		 	public void onClick(View v) {
 		  	btnOT.setChecked(!btnOT.isChecked());
 		 	}}); 		
		
 	    // Quarter 4 repeats the overtime wiring with its own ids; quarters 3, 2 and 1 follow the
 	    // same pattern. Keep them in step with NFLLiveGameScreen.
 	    final ToggleButton btn4 = (ToggleButton) playview.findViewById(R.id.cell_details_button4);    
		final MobiTableLayout q4Table = (MobiTableLayout) playview.findViewById(R.id.q4_list_table);
		
 		btn4.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
		    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		    	Log.i("PLAYS","BUtton Clicked");
		    	if(isChecked) {
		    		q4Table.setVisibility(View.VISIBLE);
		    	}
		    	else {
		    		q4Table.setVisibility(View.GONE);
		    	}
		    }        
		});
 		RelativeLayout layout4 = (RelativeLayout) playview.findViewById(R.id.q4_list_expander);
 		layout4.setOnClickListener(new View.OnClickListener() {
 		 	public void onClick(View v) {
 		  	btn4.setChecked(!btn4.isChecked());
 		 	}}); 

 	    // Quarter 3, same pattern.
 	    final ToggleButton btn3 = (ToggleButton) playview.findViewById(R.id.cell_details_button3);    
		final MobiTableLayout q3Table = (MobiTableLayout) playview.findViewById(R.id.q3_list_table);
		
 		btn3.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
		    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		    	Log.i("PLAYS","BUtton Clicked");
		    	if(isChecked) {
		    		q3Table.setVisibility(View.VISIBLE);
		    	}
		    	else {
		    		q3Table.setVisibility(View.GONE);
		    	}
		    }        
		});
 		RelativeLayout layout3 = (RelativeLayout) playview.findViewById(R.id.q3_list_expander);
 		layout3.setOnClickListener(new View.OnClickListener() {
 		 	public void onClick(View v) {
 		  	btn3.setChecked(!btn3.isChecked());
 		 	}}); 		
	
 	    // Quarter 2, same pattern.
 	    final ToggleButton btn2 = (ToggleButton) playview.findViewById(R.id.cell_details_button2);    
		final MobiTableLayout q2Table = (MobiTableLayout) playview.findViewById(R.id.q2_list_table);
		
 		btn2.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
		    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		    	Log.i("PLAYS","BUtton Clicked");
		    	if(isChecked) {
		    		q2Table.setVisibility(View.VISIBLE);
		    	}
		    	else {
		    		q2Table.setVisibility(View.GONE);
		    	}
		    }        
		});
 		RelativeLayout layout2 = (RelativeLayout) playview.findViewById(R.id.q2_list_expander);
 		layout2.setOnClickListener(new View.OnClickListener() {
 		 	public void onClick(View v) {
 		  	btn2.setChecked(!btn2.isChecked());
 		 	}}); 		
		
 	    // Quarter 1, same pattern.
 	    final ToggleButton btn1 = (ToggleButton) playview.findViewById(R.id.cell_details_button1);    
		final MobiTableLayout q1Table = (MobiTableLayout) playview.findViewById(R.id.q1_list_table);
		
 		btn1.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
		    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		    	Log.i("PLAYS","BUtton Clicked");
		    	if(isChecked) {
		    		q1Table.setVisibility(View.VISIBLE);
		    	}
		    	else {
		    		q1Table.setVisibility(View.GONE);
		    	}
		    }        
		});
 		RelativeLayout layout1 = (RelativeLayout) playview.findViewById(R.id.q1_list_expander);
 		layout1.setOnClickListener(new View.OnClickListener() {
 		 	public void onClick(View v) {
 		  	btn1.setChecked(!btn1.isChecked());
 		 	}}); 		 			
    }
    
    /**
     * Only delegates to the superclass.
     */
    @Override
    protected void onPause() {
    	super.onPause();
    }
    
    @Override
    protected void onResume() {
    	super.onResume();
    }
    
    /**
     * The target activity starts before any finish. Intent data holds the bundle name set by
     * NFLMobileApp.getNavigationIntent, so opening "gc_live" or "gc_pregame" from here finishes
     * this screen, while any other name, or an intent with no data, leaves it running.
     */
    @Override
    public void startActivity(Intent intent) {
    	super.startActivity(intent);
    	if (intent.getData() != null) {
    		String bundleName = intent.getData().toString();
    		if (bundleName != null && (bundleName.equals("gc_pregame") || bundleName.equals("gc_live") || bundleName.equals("gc_final"))) {
    			System.out.println("Finishing PreGame Activity");
    			finish();
    		}
    	}
    }   
    
    /**
     * View of the "plays" tab, set only in getExtraViewsForBundle and read in onCreate.
     */
    private View playview;
    @Override
    public View[] getExtraViewsForBundle(LayoutInflater inflater){  
    	View[] views = screens.getInflatedViews(inflater);
    	// Index 3 is the fourth addScreen entry, "plays". Fewer than four views would throw
    	// ArrayIndexOutOfBoundsException here.
    	playview = views[3]; 
       	return views;
    }
}
