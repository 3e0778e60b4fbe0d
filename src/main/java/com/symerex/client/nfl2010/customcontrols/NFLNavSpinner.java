/*
 * Lets a click anywhere on the layout open its Spinner child. The click resets the spinner to its
 * first entry and then opens its choice list.
 */
package com.symerex.client.nfl2010.customcontrols;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.Spinner;

public class NFLNavSpinner extends RelativeLayout implements View.OnClickListener {
	
	Spinner mSpinner;
	Context mContext;

	public NFLNavSpinner(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mContext = context;
	}
	
	public NFLNavSpinner(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
	}
	
	public NFLNavSpinner(Context context) {
		super(context);
		mContext = context;
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		
		int childCount = getChildCount();
		// If there are several Spinner children, the last one found is used. If there are none,
		// clicks do nothing.
		for (int index=0; index < childCount; index++) {
			View rightNavBar = getChildAt(index);
			if (rightNavBar instanceof Spinner) {
				mSpinner = (Spinner) rightNavBar;
			} 
		}
		setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		if (mSpinner != null) {
			mSpinner.setSelection(0);
			mSpinner.performClick();
		}
	}
}
