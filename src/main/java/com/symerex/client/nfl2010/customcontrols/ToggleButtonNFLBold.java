/*
 * Toggle button that uses the bold font asset. Its GONE visibility is turned into INVISIBLE.
 * Property id 3 sets the text and id 5 sets the checked state. After setDelegate, user toggles
 * reach the delegate's onChange(boolean), while checked changes made through setProperty are
 * suppressed by a flag set around the change.
 */
package com.symerex.client.nfl2010.customcontrols;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.CompoundButton;
import android.widget.ToggleButton;

import com.symerex.client.ui.UiCustomView;

/**
 * A toggle button using the bold font asset; when hidden it keeps its layout space.
 *  
 */

public class ToggleButtonNFLBold extends ToggleButton implements UiCustomView, CompoundButton.OnCheckedChangeListener {

    private UiCustomViewDelegate mDelegate;
    /**
     * True only while setProperty's setChecked runs.
     */
    private boolean ignoreOnCheckedChange;
    
    public ToggleButtonNFLBold(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }
    
    public ToggleButtonNFLBold(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }
    
    public ToggleButtonNFLBold(Context context) {
        super(context);
        init();
    }
    
    private void init() {
        // Skips loading the font asset when the view is drawn in the layout editor.
        if(!isInEditMode()) {
            Typeface tf = Typeface.createFromAsset(this.getContext()
                    .getAssets(), "fonts/fbCTOfOr3Z.ttf");
            this.setTypeface(tf);        
        }    
    }

    @Override
    public void setVisibility(int visibility) {
        switch (visibility) {
        case GONE:
            // INVISIBLE keeps the button's space in the layout, where GONE would collapse it.
            super.setVisibility(INVISIBLE);
            break;
        default:
            super.setVisibility(visibility);
        }
    }

    public boolean setProperty(int attributeid, Object value) {
        boolean retval = false;
        String s = null;
        boolean val = true;
        switch (attributeid) {
        case 3: // text
            s = (String) value;
            this.setText(s);
            // The same text is used for both states, so the label does not change when toggled.
            this.setTextOn((String) value);
            this.setTextOff((String) value);
            retval = true;
            break;
        case 5: // checked
            // Programmatic changes are not reported to the delegate
            ignoreOnCheckedChange = true;
            val = (Boolean) value;
            this.setChecked(val);
            // CompoundButton calls its listener inside setChecked, so the flag can be cleared here
            // and later user taps are still reported.
            ignoreOnCheckedChange = false;
            retval = true;
            break;
        }
        return retval;
    }

    public Object getProperty(int attributeid) {
        Object result = null;
        switch (attributeid) {
        case 3: // text
            result = (String) getText();
            break;
        }
        return result;
    }

    public void setDelegate(UiCustomViewDelegate del) {
        mDelegate = del;
        // The listener is registered only here, so no toggle is reported before a delegate is set.
        setOnCheckedChangeListener(this);
    }

    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if(!ignoreOnCheckedChange) mDelegate.onChange(isChecked);
    }
}
