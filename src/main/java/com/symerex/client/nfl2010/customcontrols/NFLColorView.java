/*
 * A plain view whose visibility and background color are set through numbered properties of the
 * UiCustomView interface; no property can be read back.
 */
package com.symerex.client.nfl2010.customcontrols;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import com.symerex.client.ui.UiCustomView;

public class NFLColorView extends View implements UiCustomView {
	UiCustomViewDelegate customDelegate = null;
	
	public NFLColorView(Context context) {
		super (context);
	}
	
	/*
	 * This constructor is used in case this View is inflated from an XML file.
	 */
	public NFLColorView(Context context, AttributeSet attrs) {
		super (context, attrs);
	}
		
	public NFLColorView(Context context, AttributeSet attrs, int defStyle) {
		super (context, attrs, defStyle);
	}

	@Override
	protected void onFinishInflate() {
		return;
	}

	@Override
	public Object getProperty(int attributeid) {
		return null;
	}

	@Override
	public void setDelegate(UiCustomViewDelegate delegate) {
		customDelegate = delegate; 
	}
	
	public boolean setProperty(int uieConst, Object value) {
		boolean retval = false;

		// For property 2 the value must be a Boolean; null fails when unboxed. False maps to GONE,
		// so the view gives up its space.
		switch (uieConst) {
		case 2: // visibility
			boolean visibility = (Boolean) value;
			if (visibility) {
				this.setVisibility(View.VISIBLE);
			} else {
				this.setVisibility(View.GONE);
			}
			retval = true;
			break;
		case 18: // background color
			if (value != null) {
				// Accepts "#RRGGBB" or "#AARRGGBB". If parsing fails, the background falls back to
				// a fixed dark grey. A null value leaves the background as it is but still reports
				// the property as handled.
				try {
					setBackgroundColor(Color.parseColor(value.toString()));
				} catch (Exception e) {
					setBackgroundColor(Color.parseColor("#404040"));
					Log.i("cell_header", "Please pass a valid color in #RRGGBB or #AARRGGBB format or pass nil");
				}
			}
			retval = true;
			break;
		}

		// Any id other than 2 or 18 returns false.
		return retval;
	}

}
