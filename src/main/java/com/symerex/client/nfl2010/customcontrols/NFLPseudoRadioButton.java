/*
 * Wraps a ToggleButton child, named by a required styleable attribute, and handles touches itself.
 * Each finished touch notifies the delegate's onClick, then shows the inverse of the last checked
 * value given through setProperty. Because that stored value changes only through setProperty,
 * repeated taps with no setProperty call between them keep showing the same inverse.
 */
package com.symerex.client.nfl2010.customcontrols;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.RelativeLayout;
import android.widget.ToggleButton;

import com.symerex.client.nfl2010.R;
import com.symerex.client.ui.UiCustomView;

/**
 * A pseudo radio button built around a child ToggleButton.
 */
public class NFLPseudoRadioButton extends RelativeLayout implements UiCustomView {

    private boolean state = false;
    /**
     * Found in onFinishInflate; it stays null until the layout has finished inflating.
     */
    private ToggleButton mButton;
    private UiCustomViewDelegate delegate = null;
    final private int mButtonId;

    public NFLPseudoRadioButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.NFLPseudoRadioButton, defStyle, 0);
        // Index 0 of the styleable holds the child button's id, and 0 means the attribute is
        // absent.
        int buttonId = a.getResourceId(0, 0);
        if (buttonId == 0) {
            throw new IllegalArgumentException(
                    "The pager attribute is required and must refer "
                            + "to a valid child.");
        }
        mButtonId = buttonId;
        a.recycle();
    }

    public NFLPseudoRadioButton(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    @Override
    protected void onFinishInflate() {
        // Children exist only once inflation finishes, so the lookup cannot happen in the
        // constructor.
        mButton = (ToggleButton) findViewById(mButtonId);

        if (mButton == null) {
            throw new IllegalArgumentException(
                        "The button attribute must refer to an existing ToggleButton.");
        }
    }

    public Object getProperty(int attributeid) {

        return null;
    }

    public void setDelegate(UiCustomViewDelegate del) {
        delegate = del;
    }

    /**
     * Only id 5 is handled. The value must be a Boolean: another type throws ClassCastException,
     * and null throws NullPointerException on unboxing. Every other id returns false.
     */
    public boolean setProperty(int attributeid, Object value) {

        boolean retval = false;

        switch (attributeid) {
        case 5: // checked
            boolean v = (Boolean) (value);

            mButton.setChecked(v);

            state = v;

            retval = true;
            break;
        default:
            break;
        }
        return retval;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        final int action = ev.getAction();
        // Only UP counts as a click; CANCEL ends the gesture without one. The delegate is told
        // first, then the button shows the inverse of the last value set through setProperty.
        switch (action) {
        case MotionEvent.ACTION_CANCEL:
            break;
        case MotionEvent.ACTION_UP:
            if (null != delegate) {
                delegate.onClick();
            }
            if (mButton != null) {
                mButton.setChecked(!state);
            }

            break;
        }
        // Returning true for every action, DOWN included, makes this view the target of the
        // gesture, so it goes on to receive the UP.
        return true;

    }

}
