package com.symerex.client.nfl2010.customcontrols;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

import com.symerex.client.ui.UiCustomView;

/**
 * A text view using the condensed bold font asset; its text color can be set as a property.
 * 
 */
public class TextViewNFLCondBold extends TextView implements UiCustomView {
    /**
     * Constructor for the Condensed Bold text view 
     */
    public TextViewNFLCondBold(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    /**
     * Constructor for the Condensed Bold text view 
     */
    public TextViewNFLCondBold(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    /**
     * Constructor for the Condensed Bold text view 
     */
    public TextViewNFLCondBold(Context context) {
        super(context);
        init();
    }

    private void init() {
        // Skipped when isInEditMode() is true, as in layout previews; otherwise the font asset is
        // read on every construction.
        if (!isInEditMode()) {
            Typeface tf = Typeface.createFromAsset(getContext().getAssets(), "fonts/fb3MXpBSCM.ttf");
            setTypeface(tf);
        }
    }

    @Override
    public Object getProperty(int attributeid) {
        return null;
    }

    /**
     * Any delegate passed is discarded; this view sends no events.
     */
    public void setDelegate(UiCustomViewDelegate del) {

    }

    @Override
    public boolean setProperty(int attributeid, Object value) {
        boolean retval = false;

        switch (attributeid) {
        case 18: // text color
            // Needs a String that Color.parseColor accepts, such as "#RRGGBB", "#AARRGGBB" or a
            // color name. Another type throws ClassCastException; bad text throws
            // IllegalArgumentException.
            String val = (String) (value);
            int color = Color.parseColor(val);
            setTextColor(color);            
            retval = true;
            break;
        default:
            break;
        }
        return retval;
    }
}
