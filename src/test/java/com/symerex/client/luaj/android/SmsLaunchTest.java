package com.symerex.client.luaj.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.ByteArrayOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.luaj.vm2.LuaThread;
import org.luaj.vm2.LuaValue;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.symerex.client.android.AndroidScreen;
import com.symerex.client.nfl2010.Host;
import com.symerex.client.sys.Callback;

/**
 * SMS launch: an incoming SMS from the alert sender -> AndroidSmsReceiver -> AndroidLauncherActivity
 * (the alert) -> "Watch Now" -> AndroidLuaJPlayer, the single-activity player with its own Sys,
 * which runs LuaJApp's scripts and draws on its paint surface.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SmsLaunchTest {

    @Test
    public void smsShowsTheAlertAndWatchNowStartsThePlayerWhichTakesKeys() throws Exception {
	Host host = new Host(System.out);
	String message = "Kickoff in 5 min\nNYG at DAL";
	// Only the alert sender's messages launch anything.
	host.app.sendBroadcast(new Intent("android.provider.Telephony.SMS_RECEIVED")
		.putExtra("pdus", new Object[] { deliverPdu("ads.example", message) }));
	host.idle();
	assertNull(shadowOf(host.app).peekNextStartedActivity());
	host.app.sendBroadcast(new Intent("android.provider.Telephony.SMS_RECEIVED")
		.putExtra("pdus", new Object[] { deliverPdu("alerts.example", message) }));
	Activity alert = host.runUntil(new Host.Until() {
	    public boolean reached(Activity a) {
		return a instanceof AndroidLauncherActivity;
	    }
	}, 30000);
	TextView text = (TextView) alert.findViewById(AndroidLauncherActivity.MESSAGE_VIEW);
	assertEquals("Kickoff in 5 min", text.getText().toString());

	findButton(alert.getWindow().getDecorView(), "Watch Now").performClick();
	// The player finishes its start once its window is first drawn, as the device draws it.
	AndroidLuaJPlayer player = (AndroidLuaJPlayer) host.runUntil(new Host.Until() {
	    public boolean reached(Activity a) {
		if (!(a instanceof AndroidLuaJPlayer))
		    return false;
		Bitmap frame = frame(a);
		return content(a) instanceof AndroidScreen && frame.getPixel(frame.getWidth() / 2, frame.getHeight() / 2) == 0xff013369;
	    }
	}, 30000);
	assertTrue(alert.isFinishing());
	assertEquals(AndroidLuaJPlayer.SMS_LAUNCH_INTENT, player.getIntent().getAction());
	LuaValue arg = LuaThread.getGlobals().get("arg");
	assertEquals(message, arg.get(1).tojstring());
	assertTrue(arg.get(-1).isnil());

	// Keys reach the player's scripts (1 pressed, 2 released); the camera key is the player's own.
	player.schedule.queue(new Callback() {
	    public void call(Object[] args) {
		LuaThread.getGlobals().get("loadstring").call(LuaValue.valueOf(
			"KEYS = '' event.sethandler(function(e) KEYS = KEYS .. e.code .. ':' .. tostring(e.key) .. ' ' end)")).call();
	    }
	}, null, 0);
	host.runUntil(a -> LuaThread.getGlobals().get("KEYS").isstring(), 30000);
	// The window's focusable view, the paint screen, has the focus, as on a device.
	assertTrue(content(player).requestFocus());
	for (int key : new int[] { KeyEvent.KEYCODE_CAMERA, KeyEvent.KEYCODE_DPAD_UP }) {
	    player.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, key));
	    player.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, key));
	}
	host.runUntil(a -> "1:-1 2:-1 ".equals(LuaThread.getGlobals().get("KEYS").tojstring()), 30000);
    }

    /** A long SMS delivered in two parts starts one alert, which shows the whole message. */
    @Test
    public void smsInTwoPartsStartsOneAlertWithTheWholeMessage() throws Exception {
	Host host = new Host(System.out);
	host.app.sendBroadcast(new Intent("android.provider.Telephony.SMS_RECEIVED")
		.putExtra("pdus", new Object[] { deliverPdu("alerts.example", "Kickoff in 5 min "),
			deliverPdu("alerts.example", "NYG at DAL") }));
	host.idle();
	Intent start = shadowOf(host.app).getNextStartedActivity();
	assertNull(shadowOf(host.app).getNextStartedActivity());
	Activity alert = host.run(start, a -> a instanceof AndroidLauncherActivity, 30000);
	TextView text = (TextView) alert.findViewById(AndroidLauncherActivity.MESSAGE_VIEW);
	assertEquals("Kickoff in 5 min NYG at DAL", text.getText().toString());
    }

    /** Draws the activity's window, as the device does. */
    static Bitmap frame(Activity a) {
	View root = a.getWindow().getDecorView();
	Bitmap b = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
	root.draw(new Canvas(b));
	return b;
    }

    static View content(Activity a) {
	ViewGroup content = (ViewGroup) a.findViewById(android.R.id.content);
	return content != null && content.getChildCount() > 0 ? content.getChildAt(0) : null;
    }

    static Button findButton(View v, String label) {
	if (v instanceof Button && label.equals(((Button) v).getText().toString()))
	    return (Button) v;
	if (v instanceof ViewGroup)
	    for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
		Button b = findButton(((ViewGroup) v).getChildAt(i), label);
		if (b != null)
		    return b;
	    }
	return null;
    }

    /** A GSM SMS-DELIVER PDU (no SMSC) from an alphanumeric sender, 7-bit text. */
    static byte[] deliverPdu(String from, String text) {
	ByteArrayOutputStream pdu = new ByteArrayOutputStream();
	pdu.write(0x00); // no SMSC address
	pdu.write(0x04); // SMS-DELIVER, no more messages
	byte[] addr = pack7(from);
	pdu.write((from.length() * 7 + 3) / 4); // address length in semi-octets
	pdu.write(0xD0); // alphanumeric
	pdu.write(addr, 0, addr.length);
	pdu.write(0x00); // protocol id
	pdu.write(0x00); // GSM 7-bit
	pdu.write(new byte[] { 0x21, 0x10, 0x01, 0x21, 0x43, 0x65, 0x00 }, 0, 7); // 2012-01-10 12:34:56
	pdu.write(text.length()); // septets
	byte[] ud = pack7(text);
	pdu.write(ud, 0, ud.length);
	return pdu.toByteArray();
    }

    /** Packs ASCII letters, digits, space, '.', '\n' (same codes in the GSM default alphabet). */
    static byte[] pack7(String s) {
	byte[] out = new byte[(s.length() * 7 + 7) / 8];
	for (int i = 0; i < s.length(); i++) {
	    int bit = i * 7;
	    int c = s.charAt(i) & 0x7f;
	    out[bit / 8] |= (byte) (c << (bit % 8));
	    if (bit % 8 > 1)
		out[bit / 8 + 1] |= (byte) (c >> (8 - bit % 8));
	}
	return out;
    }
}
