/*
 * Dialog fragment with no title and the PopupDialog style; its layout name, options_popup, matches
 * the key passed to its base class.
 */
package com.symerex.client.nfl2010;

import com.symerex.client.app.android.LuaFragmentCompat;

public class OptionsPopupFragment extends LuaFragmentCompat {

    public OptionsPopupFragment() {
        super("options_popup");
        setStyle(STYLE_NO_TITLE, R.style.PopupDialog);
    }
    
    @Override
    public String getLayoutName() {       
        return "options_popup";
    }


}
