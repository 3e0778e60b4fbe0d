package com.symerex.client.nfl2010.customcontrols;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;

import com.symerex.client.ui.UiCustomView;

/**
 * A button using the bold font asset; its text color can be set as a property, and clicks go to
 * its delegate once one is set.
 */
public class ButtonNFLBold extends Button implements UiCustomView {

    private UiCustomViewDelegate mDelegate;

    public ButtonNFLBold(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    public ButtonNFLBold(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ButtonNFLBold(Context context) {
        super(context);
        init();
    }

    private void init() {
        if (!isInEditMode()) {
            Typeface tf = Typeface.createFromAsset(getContext().getAssets(), "fonts/fbCTOfOr3Z.ttf");
            setTypeface(tf);
        }
    }

    /**
     * Nothing is read here, so the element reads text and the like from the button itself.
     */
    public Object getProperty(int attributeid) {
        return null;
    }

    /**
     * Only the text color (18) is handled here; other ids return false and are applied to the
     * button as to any other Button.
     */
    public boolean setProperty(int attributeid, Object value) {
        boolean retval = false;
        switch (attributeid) {
        case 18: // text color, a String that Color.parseColor accepts
            setTextColor(Color.parseColor((String) value));
            retval = true;
            break;
        default:
            break;
        }
        return retval;
    }

    /**
     * Replaces any click listener: clicks go to the most recently set delegate.
     */
    public void setDelegate(UiCustomViewDelegate del) {
        mDelegate = del;
        setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                mDelegate.onClick();
            }
        });
    }
}
