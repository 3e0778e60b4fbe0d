/*
 * Switches between two stat panels, view_1 and view_2, using two radio buttons wired once the
 * layout is inflated. The first button shows view_1 and hides view_2, and the second does the
 * reverse.
 */
package com.symerex.client.nfl2010.customcontrols;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RelativeLayout;

import com.symerex.client.nfl2010.R;

public class NFLCellTeamStatLayout extends LinearLayout{
	private Context context;
    private RadioButton offenceRadioButton;
    private RadioButton deffenceRadioButton;
    private RelativeLayout view_1;
    private RelativeLayout view_2;
	
	public NFLCellTeamStatLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
	}

	public NFLCellTeamStatLayout(Context context) {
		super(context);
		this.context = context;		
		
	}

	/**
	 * The inflated children must include both panels and both labels under these ids. The layout
	 * starts with view_1 showing and the first label selected. GONE takes the hidden panel out of
	 * layout, so only the visible panel uses space.
	 */
	public void init() {
		view_1 = (RelativeLayout) findViewById(R.id.view_1);
		view_2 = (RelativeLayout) findViewById(R.id.view_2);
		
		view_1.setVisibility(View.VISIBLE);
		view_2.setVisibility(View.GONE);
		
		offenceRadioButton = (RadioButton) findViewById(R.id.stat_view_1_label);
		offenceRadioButton.setSelected(true);
	
		offenceRadioButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				view_1.setVisibility(View.VISIBLE);
				view_2.setVisibility(View.GONE);
			}
		});
		
		deffenceRadioButton = (RadioButton) findViewById(R.id.stat_view_2_label);
		deffenceRadioButton.setSelected(false);
		deffenceRadioButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				view_1.setVisibility(View.GONE);
				view_2.setVisibility(View.VISIBLE);
			}
		});
		
	}
	
	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		// init runs here because findViewById can only find children once inflation has finished.
		init();
	}
}
