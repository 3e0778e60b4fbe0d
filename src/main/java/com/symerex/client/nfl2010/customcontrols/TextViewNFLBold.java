package com.symerex.client.nfl2010.customcontrols;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

import com.symerex.client.ui.UiCustomView;

/**
 * A text view using the bold font asset; its text color can be set as a property.
 * 
 */
public class TextViewNFLBold extends TextView implements UiCustomView {
    /**
     * Constructor for the Bold text view 
     */
    public TextViewNFLBold(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    /**
     * Constructor for the Bold text view 
     */
    public TextViewNFLBold(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    /**
     * Constructor for the Bold text view 
     */
    public TextViewNFLBold(Context context) {
        super(context);
        init();
    }

    private void init() {
        // Font is loaded from assets on each construction, but skipped when isInEditMode() is
        // true, as in layout previews.
        if (!isInEditMode()) {
            Typeface tf = Typeface.createFromAsset(getContext().getAssets(), "fonts/fbCTOfOr3Z.ttf");
            setTypeface(tf);
        }
    }

    @Override
    public Object getProperty(int attributeid) {
        return null;
    }

    /**
     * The delegate is ignored; this view reports no events.
     */
    public void setDelegate(UiCustomViewDelegate del) {

    }

    @Override
    public boolean setProperty(int attributeid, Object value) {
        boolean retval = false;

        switch (attributeid) {
        case 18: // text color
            // value must be a String that Color.parseColor accepts, such as "#RRGGBB", "#AARRGGBB"
            // or a color name. Another type throws ClassCastException; an unparseable string
            // throws IllegalArgumentException.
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
