/*
 * Dialog fragment that uses the same popup_w_close layout and style as the closable popup but
 * cannot be dismissed by the user.
 */
package com.symerex.client.nfl2010;

import android.os.Bundle;

import com.symerex.client.app.android.LuaFragmentCompat;

public class PopupNonCancelableFragment extends LuaFragmentCompat {

    public PopupNonCancelableFragment() {
        super("popup_w_close");
        setStyle(STYLE_NO_TITLE, R.style.PopupDialog);
    }
    
    @Override
    public String getLayoutName() {       
        return "popup_w_close";
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);        
        // Set after super.onCreate, so the back key and touches outside the dialog no longer
        // dismiss it.
        this.setCancelable(false);        
    }
}
