/*
 * Base Lua-driven activity that maps dialog names to fragment descriptors and forwards activity
 * results to the Facebook singleton. The map is static, so the first instance constructed fills it
 * with four popup entries. Every later instance and subclass then reads from, and may add to, that
 * same map for the life of the process.
 */
package com.symerex.client.nfl2010;

import android.content.Intent;

import com.symerex.client.app.android.LuaActivity;
import com.symerex.lib.facebook.android.FacebookSingleton;

import java.util.HashMap;
import java.util.Map;

public class NFLActivity extends LuaActivity
{
    protected static Map<String, FragmentReplaceInfo> mDialogFragmentMap = null;

    public NFLActivity(String layout)
    {
        super(layout);

        if (NFLActivity.mDialogFragmentMap == null)
        {
            NFLActivity.mDialogFragmentMap = new HashMap<String, FragmentReplaceInfo>();
            NFLActivity.mDialogFragmentMap.put("popup", new FragmentReplaceInfo(PopupFragment.class, "popup_frag", 0, false, false));
            // Uses the same fragment class and tag as "popup"; only the lookup key differs.
            NFLActivity.mDialogFragmentMap.put("popup_w_close", new FragmentReplaceInfo(PopupFragment.class, "popup_frag", 0, false, false));
            NFLActivity.mDialogFragmentMap.put("popup_non_cancelable", new FragmentReplaceInfo(PopupNonCancelableFragment.class, "popup_non_cancelable_frag", 0, false, false));
            NFLActivity.mDialogFragmentMap.put("popup_w_textfield", new FragmentReplaceInfo(PopupWTextfieldFragment.class, "popup_w_textfield_frag", 0, false, false));
        }
    }

    @Override
    protected FragmentReplaceInfo getFragmentInfo(String name)
    {
        FragmentReplaceInfo fragInfo = null;
        if (NFLActivity.mDialogFragmentMap != null)
        {
            // Names found in this map take precedence over the parent's; a miss, or a map that was
            // never created, falls back to super.getFragmentInfo.
            fragInfo = NFLActivity.mDialogFragmentMap.get(name);
            if (fragInfo != null)
                return fragInfo;
        }

        fragInfo = super.getFragmentInfo(name);
        return fragInfo;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        // Runs after the parent's handling, and for every result regardless of request code, so
        // the Facebook singleton sees each one.
        FacebookSingleton.getInstance().authorizeCallback(requestCode, resultCode, data);
    }
}
