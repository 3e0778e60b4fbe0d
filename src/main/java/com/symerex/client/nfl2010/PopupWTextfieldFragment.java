/*
 * Dialog fragment with no title and the PopupDialog style; its layout name matches the key
 * popup_w_textfield given to its base class.
 */
package com.symerex.client.nfl2010;

import com.symerex.client.app.android.LuaFragmentCompat;

public class PopupWTextfieldFragment extends LuaFragmentCompat {

    public PopupWTextfieldFragment() {
        super("popup_w_textfield");
        setStyle(STYLE_NO_TITLE, R.style.PopupDialog);
    }
    
    @Override
    public String getLayoutName() {       
        return "popup_w_textfield";
    }
}
