package com.symerex.client.nfl2010.customcontrols;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageButton;

import com.symerex.client.nfl2010.utils.SingletonTimer;
import com.symerex.client.sys.Callback;
import com.symerex.client.ui.UiCustomView;

/**
 * Image button that forwards clicks to its delegate and notifies it
 * when the configured idle timeout expires.
 */
public class IdleTimerButton extends ImageButton implements UiCustomView {

	
	public IdleTimerButton(Context context, AttributeSet attr, int defStyle) {
		super(context, attr, defStyle);
	}

	/**
	 * No property can be read back; always returns null.
	 */
	public Object getProperty(int attributeid) {
		return null;
	}

	private UiCustomViewDelegate customDelegate = null;
	//Set the property for the custom button timer.
	public boolean setProperty(int attributeid, Object attributevalue) {
		boolean retval = false;
		//handle id
			switch(attributeid) {
			// Any Number is accepted and truncated to int; other ids return false.
			case 8: // idle timeout attribute
					Integer timerValue = (Integer)(((Number)attributevalue).intValue());
				//Set the timeout here
					SingletonTimer.setTimeout(timerValue,
							new Callback() {
								public void call(java.lang.Object[] Args) {
									// Throws NullPointerException if no delegate is set when the
									// timeout fires.
									customDelegate.onChange(-1,
												0, 0);
								}
					});
				retval = true;
				break;
		}
		return retval;
	}
	//Set the delegate that this object should work with
	public void setDelegate(UiCustomViewDelegate uiCustomViewDelegate) {
		customDelegate = uiCustomViewDelegate;
		// The listener reads customDelegate at click time, so the most recently set delegate
		// receives clicks.
		setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				customDelegate.onClick();
			}
		});
	}

}
