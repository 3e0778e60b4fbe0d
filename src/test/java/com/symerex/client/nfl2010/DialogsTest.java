package com.symerex.client.nfl2010;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import android.app.Dialog;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

@RunWith(RobolectricTestRunner.class)
public class DialogsTest {

    /** Opens the dialog from Lua over home (Lua keeps its bundle as dlg) and returns it. */
    static Dialog alert(Host host, HomeScreen home, String name) throws Exception {
	host.lua("dlg = nil cancelled = false ui.alert('" + name + "', function(ok, b) dlg = b end,"
		+ " function() cancelled = true end)");
	host.luaUntil("return dlg ~= nil");
	return ((DialogFragment) home.getSupportFragmentManager().findFragmentByTag("DialogFragment")).getDialog();
    }

    static void waitGone(Host host, HomeScreen home) throws Exception {
	host.waitFor(a -> home.getSupportFragmentManager().findFragmentByTag("DialogFragment") == null);
    }

    /** Runs the app until Lua's handler reaches the view (properties set from Lua apply later). */
    static void waitOnClick(Host host, View v) throws Exception {
	host.waitFor(a -> shadowOf(v).getOnClickListener() != null);
    }

    @Test
    public void cancelableDialogsCloseOnBackOrTheirButtonAndTellLua() throws Exception {
	Host host = new Host(System.out);
	HomeScreen home = host.startApp();
	// Back cancels the popup; Lua hears it through its cancel handler.
	Dialog d = alert(host, home, "popup");
	TextView title = (TextView) d.findViewById(R.id.popup_title_text);
	host.lua("dlg.popup_title_text.text = 'Score alert'");
	host.waitFor(a -> title.getText().toString().equals("Score alert"));
	d.onBackPressed();
	waitGone(host, home);
	assertFalse(d.isShowing());
	host.luaUntil("return cancelled");
	// The close button's Lua handler closes popup_w_close.
	d = alert(host, home, "popup_w_close");
	host.lua("closed = false dlg.popup_close_btn.onclick = function() closed = true ui.alert(nil) end");
	waitOnClick(host, d.findViewById(R.id.popup_close_btn));
	d.findViewById(R.id.popup_close_btn).performClick();
	host.luaUntil("return closed");
	waitGone(host, home);
	assertFalse(d.isShowing());
	assertFalse(host.lua("return cancelled").toboolean(1));
    }

    @Test
    public void nonCancelableDialogStaysOnBackUntilLuaClosesIt() throws Exception {
	Host host = new Host(System.out);
	HomeScreen home = host.startApp();
	Dialog d = alert(host, home, "popup_non_cancelable");
	d.onBackPressed();
	host.idle();
	assertTrue(d.isShowing());
	assertFalse(host.lua("return cancelled").toboolean(1));
	host.lua("ui.alert(nil)");
	waitGone(host, home);
	assertFalse(d.isShowing());
    }

    @Test
    public void textFieldValueReachesLua() throws Exception {
	Host host = new Host(System.out);
	HomeScreen home = host.startApp();
	Dialog d = alert(host, home, "popup_w_textfield");
	host.lua("typed = nil dlg.popup_center_btn.onclick = function() typed = dlg.popup_textfield.text ui.alert(nil) end");
	waitOnClick(host, d.findViewById(R.id.popup_center_btn));
	((EditText) d.findViewById(R.id.popup_textfield)).setText("Go Pack Go");
	d.findViewById(R.id.popup_center_btn).performClick();
	assertEquals("Go Pack Go", host.luaUntil("return typed ~= nil, typed").tojstring(2));
	waitGone(host, home);
    }
}
