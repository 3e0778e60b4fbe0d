/*
 * Edit box that registers itself as its own TextWatcher once it has been inflated. It passes the
 * full new text as a String to the delegate's onChange after each change. Its property calls
 * handle no ids: getProperty returns null and setProperty returns false.
 */
package com.symerex.client.nfl2010.customcontrols;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.widget.EditText;

import com.symerex.client.ui.UiCustomView;

/**
 * A search edit box that reports every text change to its delegate.
 */

public class NFLSearchEditBox extends EditText implements UiCustomView, TextWatcher {

    private UiCustomViewDelegate delegate = null;

    public NFLSearchEditBox(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public NFLSearchEditBox(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public NFLSearchEditBox(Context context) {
        super(context);
    }

    @Override
    public Object getProperty(int attributeid) {
        return null;
    }

    public void setDelegate(UiCustomViewDelegate del) {
        delegate = del;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        // The watcher is attached only here, and onFinishInflate runs only for a box inflated from
        // layout XML. A box built directly through a constructor never reports changes.
        addTextChangedListener(this);
    }

    @Override
    public boolean setProperty(int attributeid, Object value) {
        return false;
    }

    @Override
    public void afterTextChanged(Editable arg0) {
        // Do Nothing 
    }

    public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
        // Do Nothing 
    }

    /**
     * arg0 is the whole text after the change, not only the edited part. With no delegate set, the
     * change is dropped.
     */
    public void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
        if (null != delegate) {
            delegate.onChange(arg0.toString());
        }
    }

}
