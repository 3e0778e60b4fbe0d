/*
 * Makes the toggle buttons in an inflated table act as a group with at most one button checked. A
 * click on any button unchecks every other button.
 */
package com.symerex.client.nfl2010.customcontrols;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.ToggleButton;

public class NFLAudioButtonGroup extends TableLayout implements View.OnClickListener {
	ToggleButton toggleButtonArray[];
	
	public NFLAudioButtonGroup(Context context) {
		super(context);
	}
	
	public NFLAudioButtonGroup(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		// There are six slots, so the layout may have at most three rows. Each row's first two
		// children must be ToggleButtons, or the cast fails.
		toggleButtonArray = new ToggleButton[6];
		int i = 0; // Number of ToggleButtons
		int tableRows = this.getChildCount();
		for (int row = 0; row < tableRows; row++) {
			TableRow tableRow = (TableRow) this.getChildAt(row);
			ToggleButton toggleButton;
			toggleButton = (ToggleButton) tableRow.getChildAt(0);
			toggleButton.setOnClickListener(this);
			toggleButtonArray[i++] = toggleButton;
			toggleButton = (ToggleButton) tableRow.getChildAt(1);
			toggleButton.setOnClickListener(this);
			toggleButtonArray[i++] = toggleButton;
		}
	}

	@Override
	public void onClick(View v) {
		for (int i=0; i<toggleButtonArray.length; i++) {
			// The clicked button is skipped, so it keeps the state its own toggle gave it. Null
			// slots, left when there are fewer than three rows, are skipped too.
			if (v != toggleButtonArray[i] && toggleButtonArray[i] != null)
				toggleButtonArray[i].setChecked(false);
		}
	}

}
