package com.symerex.client.luaj.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.Hashtable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.luaj.vm2.LuaValue;
import org.luaj.vm2.Varargs;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import android.content.ContentValues;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.net.Uri;

import com.omniture.AppMeasurement;
import com.symerex.client.nfl2010.Host;
import com.verizon.loginclient.LoginClientProvider;

/**
 * The libraries scripts load by name with require: "omniture" (over the AppMeasurement
 * stand-in) and "mobivzwssoclient" (over the sign-in provider stand-in).
 */
@RunWith(RobolectricTestRunner.class)
public class PluginLibsTest {

    @Test
    public void omnitureConfigAndTrackReachTheSdk() throws Exception {
	Host host = new Host(System.out);
	host.startApp();
	Varargs v = host.lua("local o = require 'omniture'"
		+ " local c = o.config{account = 'nflmobile', trackingServer = 'metrics.example', ssl = 'true'}"
		+ " local t = o.track{pageName = 'home', channel = 'nfl'}"
		+ " local l = o.trackLink('nfl2010://video/7', 'o', 'Watch Now')"
		+ " return c, t, l, omniture == o");
	for (int i = 1; i <= 4; i++)
	    assertTrue("result " + i, v.arg(i).toboolean());
	AppMeasurement sdk = AppMeasurement.last;
	assertNotNull(sdk);
	assertEquals("nflmobile", sdk.account);
	assertEquals("metrics.example", sdk.trackingServer);
	assertTrue(sdk.ssl);
	assertEquals(2, sdk.calls.size());
	Object[] track = sdk.calls.get(0);
	assertEquals("track", track[0]);
	Hashtable<?, ?> vars = (Hashtable<?, ?>) track[1];
	assertEquals("home", vars.get("pageName"));
	assertEquals("nfl", vars.get("channel"));
	assertEquals(2, vars.size());
	Object[] link = sdk.calls.get(1);
	assertEquals("trackLink", link[0]);
	assertEquals("nfl2010://video/7", link[1]);
	assertEquals("o", link[2]);
	assertEquals("Watch Now", link[3]);
	assertEquals(null, link[4]);
    }

    /**
     * A row in the provider is the token; invalidateToken removes it and getToken then gives the
     * class's own error; with a callback it waits for a row and the callback runs when one comes.
     */
    @Test
    public void ssoTokenComesFromTheProvider() throws Exception {
	Host host = new Host(System.out);
	host.startApp();
	installProvider(host, "com.motricity.verizon.ssoengine");
	putToken(host, "token", "tok-1");
	Varargs v = host.lua("local s = require 'mobivzwssoclient'"
		+ " local t, task = s.getToken()"
		+ " local inv = s.invalidateToken()"
		+ " local ok, code = s.getToken()"
		+ " return t, task, inv, ok, code == s.ERROR_NULL_TOKEN, mobivzwssoclient == s");
	assertEquals("tok-1", v.arg(1).tojstring());
	assertTrue(v.arg(2).isnil());
	assertTrue(v.arg(3).toboolean());
	assertEquals(LuaValue.FALSE, v.arg(4));
	assertTrue(v.arg(5).toboolean());
	assertTrue(v.arg(6).toboolean());

	v = host.lua("local t, task = mobivzwssoclient.getToken(function() CAME = mobivzwssoclient.getToken() end)"
		+ " return t, task ~= nil");
	assertTrue(v.arg(1).isnil());
	assertTrue(v.arg(2).toboolean());
	// The observer watches .../token/silent, which answered; Robolectric (unlike Android) tells
	// an observer only of changes at or below its own uri, so the row goes in there.
	putToken(host, "token/silent", "tok-2");
	assertEquals("tok-2", host.luaUntil("return CAME").arg1().tojstring());
    }

    /** A provider of the authority from a package the class does not accept gives no token. */
    @Test
    public void ssoProviderOfAnotherPackageIsRefused() throws Exception {
	Host host = new Host(System.out);
	host.startApp();
	installProvider(host, "com.example.loginclient");
	putToken(host, "token", "tok-1");
	Varargs v = host.lua("local t, task = require('mobivzwssoclient').getToken() return t == nil, task == nil");
	assertTrue(v.arg(1).toboolean());
	assertTrue(v.arg(2).toboolean());
    }

    /** Registers the stand-in provider as another installed app's, on a Verizon device. */
    private static void installProvider(Host host, String packageName) {
	PackageManager pm = host.app.getPackageManager();
	shadowOf(pm).setSystemFeature("com.verizon.hardware.telephony.lte", true);
	ProviderInfo info = new ProviderInfo();
	info.authority = LoginClientProvider.AUTHORITY;
	info.packageName = packageName;
	info.name = LoginClientProvider.class.getName();
	PackageInfo pi = new PackageInfo();
	pi.packageName = packageName;
	pi.applicationInfo = new ApplicationInfo();
	pi.applicationInfo.packageName = packageName;
	info.applicationInfo = pi.applicationInfo;
	pi.providers = new ProviderInfo[] { info };
	shadowOf(pm).installPackage(pi);
	Robolectric.buildContentProvider(LoginClientProvider.class).create(info);
    }

    private static void putToken(Host host, String path, String token) {
	ContentValues values = new ContentValues();
	values.put("token", token);
	host.app.getContentResolver().insert(Uri.parse("content://com.verizon.loginclient/" + path), values);
    }
}
