/*
 * EULA startup page that also registers an "options_popup" entry, backed by OptionsPopupFragment,
 * in the dialog fragment map.
 */
package com.symerex.client.nfl2010;

import com.symerex.client.app.android.LuaActivity;

public class EulaActivity extends StartupPageActivity{
	public EulaActivity() {
		
		super("eula");
		mDialogFragmentMap.put("options_popup", new LuaActivity.FragmentReplaceInfo(OptionsPopupFragment.class,"options_popup_frag", 0, false, false));
	}
	

}
