package com.symerex.client.nfl2010.customcontrols;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

import com.symerex.client.ui.UiCustomView;

/**
 * A text view using the medium font asset; its text color can be set as a property.
 * 
 */
public class TextViewNFLMedium extends TextView implements UiCustomView {
    /**
     * Constructor for the Medium text view 
     */
    public TextViewNFLMedium(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    /**
     * Constructor for the Medium text view 
     */
    public TextViewNFLMedium(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    /**
     * Constructor for the Medium text view 
     */
    public TextViewNFLMedium(Context context) {
        super(context);
        init();
    }

    private void init() {
        // Asset font loading is skipped when isInEditMode() is true, as in layout previews;
        // otherwise it runs on every construction.
        if (!isInEditMode()) {
            Typeface tf = Typeface.createFromAsset(getContext().getAssets(), "fonts/fbucuWnSoi.ttf");
            setTypeface(tf);
        }
    }

    @Override
    public Object getProperty(int attributeid) {
        return null;
    }

    /**
     * Does nothing: this view has no events to report.
     */
    public void setDelegate(UiCustomViewDelegate del) {

    }

    @Override
    public boolean setProperty(int attributeid, Object value) {
        boolean retval = false;

        switch (attributeid) {
        case 18: // text color
            // Accepts only a String in a form Color.parseColor knows, like "#RRGGBB", "#AARRGGBB"
            // or a color name. Another type throws ClassCastException; bad text throws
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
