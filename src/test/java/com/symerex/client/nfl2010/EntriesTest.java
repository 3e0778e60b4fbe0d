package com.symerex.client.nfl2010;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.luaj.vm2.Varargs;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.telephony.TelephonyManager;

import com.symerex.client.android.AndroidReceiver;

/**
 * The entries the host calls besides the launcher: deep links and push launches
 * (DeepLinkActivity), the env broadcasts (EnvReceiver), and the broadcasts the app's registered
 * receivers turn into events.
 */
@RunWith(RobolectricTestRunner.class)
public class EntriesTest {
    static final String PUSH_LAUNCH = "com.symerex.client.action.PUSH_LAUNCH";

    static final Host.Until HOME = new Host.Until() {
	public boolean reached(Activity a) {
	    return a instanceof HomeScreen && ((HomeScreen) a).getBundle() != null;
	}
    };

    /**
     * A VIEW intent with a URL starts the stopped app with arg 34 and the URL; while it runs, a
     * URL and a push reach the scripts' handler as events 34 and 38.
     */
    @Test
    public void deepLinkStartsTheAppWithItsUrlThenPostsToTheRunningScripts() throws Exception {
	Host host = new Host(System.out);
	host.run(new Intent(Intent.ACTION_VIEW, Uri.parse("nfl2010://game/2012010801")), HOME, 30000);
	Varargs v = host.lua("return arg[-1], arg[1]");
	assertEquals(34, v.arg(1).toint());
	assertEquals("nfl2010://game/2012010801", v.arg(2).tojstring());

	host.ownTask();
	host.lua("EV = {} event.sethandler(function(e) EV[#EV + 1] = e end)");
	host.run(new Intent(Intent.ACTION_VIEW, Uri.parse("nfl2010://video/7")), HOME, 30000);
	host.run(new Intent(PUSH_LAUNCH).putExtra("header", "Touchdown")
		.putExtra("body", "return {team = 'NYG', score = 7}").putExtra("time", 1000L), HOME, 30000);
	v = host.luaUntil("local u, p for _, e in ipairs(EV) do if e.code == 34 then u = e elseif e.code == 38 then p = e end end"
		+ " if u and p then return true, u.url, p.header, p.body.team, p.body.score end");
	assertEquals("nfl2010://video/7", v.arg(2).tojstring());
	assertEquals("Touchdown", v.arg(3).tojstring());
	assertEquals("NYG", v.arg(4).tojstring());
	assertEquals(7, v.arg(5).toint());
	assertEquals(HomeScreen.class, host.current().getClass());

	// A body that is code, not data, is not run: the push comes with its header alone.
	host.lua("EV = {}");
	host.run(new Intent(PUSH_LAUNCH).putExtra("header", "Halftime").putExtra("body", "return {n = ('a'):rep(3)}"), HOME, 30000);
	v = host.luaUntil("for _, e in ipairs(EV) do if e.code == 38 then return true, e.header, e.body end end");
	assertEquals("Halftime", v.arg(2).tojstring());
	assertTrue(v.arg(3).isnil());
    }

    /** PUSH_LAUNCH starts the stopped app with arg 38 and the header and body table. */
    @Test
    public void pushLaunchStartsTheAppWithHeaderAndBody() throws Exception {
	Host host = new Host(System.out);
	host.run(new Intent(PUSH_LAUNCH).putExtra("header", "Kickoff")
		.putExtra("body", "return {game = 42, teams = {'NYG', 'DAL'}}"), HOME, 30000);
	Varargs v = host.lua("return arg[-1], arg[1].header, arg[1].body.game, arg[1].body.teams[2]");
	assertEquals(38, v.arg(1).toint());
	assertEquals("Kickoff", v.arg(2).tojstring());
	assertEquals(42, v.arg(3).toint());
	assertEquals("DAL", v.arg(4).tojstring());
    }

    /**
     * The env write broadcast puts the value the scripts read from the cache, an empty one erases
     * it; the env read broadcast answers with what the scripts put.
     */
    @Test
    public void envBroadcastsWriteAndReadTheScriptsCache() throws Exception {
	Host host = new Host(System.out);
	host.startApp();
	host.app.sendBroadcast(new Intent("com.symerex.client.nfl2010.env.write")
		.putExtra("com.symerex.command.lua", "server = 'qa'"));
	host.luaUntil("return cache.get('env.lua') == \"server = 'qa'\"");

	host.lua("cache.put('env.lua', 'server = \"prod\"')");
	final String[] read = new String[1];
	host.app.sendOrderedBroadcast(new Intent("com.symerex.client.nfl2010.env.read"), null, new BroadcastReceiver() {
	    public void onReceive(Context c, Intent i) {
		read[0] = getResultCode() + " " + getResultData();
	    }
	}, null, Activity.RESULT_CANCELED, null, null);
	host.waitFor(new Host.Until() {
	    public boolean reached(Activity a) {
		return read[0] != null;
	    }
	});
	assertEquals(Activity.RESULT_OK + " server = \"prod\"", read[0]);

	host.app.sendBroadcast(new Intent("com.symerex.client.nfl2010.env.write").putExtra("com.symerex.command.lua", ""));
	host.luaUntil("return cache.get('env.lua') == nil");
    }

    /**
     * The receivers registered at start turn a connectivity broadcast into a network event (36;
     * a network still connecting gives none) and a phone-state broadcast into a call event (39).
     */
    @Test
    public void networkAndPhoneStateBroadcastsReachTheScripts() throws Exception {
	Host host = new Host(System.out);
	// A new process: an earlier test's app left its receivers marked registered (its
	// shutdown, which ends the process, does not run in a test).
	AndroidReceiver.unRegisterReceivers(host.app);
	host.startApp();
	host.lua("EV = {} event.sethandler(function(e) EV[#EV + 1] = e end)"
		+ " function count(code) local n, last = 0 for _, e in ipairs(EV) do if e.code == code then n, last = n + 1, e end end return n, last end");
	host.app.sendBroadcast(connectivity(NetworkInfo.DetailedState.CONNECTING, NetworkInfo.State.CONNECTING));
	host.app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
		.putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_OFFHOOK));
	assertTrue(host.luaUntil("local n, e = count(39) return n == 1, e and e.onphonecall").arg(2).toboolean());
	host.app.sendBroadcast(connectivity(NetworkInfo.DetailedState.CONNECTED, NetworkInfo.State.CONNECTED));
	host.luaUntil("return count(36) > 0");
	assertEquals(1, host.lua("return count(36)").toint(1));
    }

    static Intent connectivity(NetworkInfo.DetailedState detail, NetworkInfo.State state) {
	NetworkInfo wifi = ShadowNetworkInfo.newInstance(detail, ConnectivityManager.TYPE_WIFI, 0, true, state);
	ReflectionHelpers.setField(wifi, "mTypeName", "WIFI"); // as Android names it
	return new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, wifi);
    }
}
