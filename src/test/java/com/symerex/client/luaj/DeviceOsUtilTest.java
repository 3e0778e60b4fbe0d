package com.symerex.client.luaj;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.InputStream;
import java.util.Scanner;
import java.util.TimeZone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.luaj.vm2.Varargs;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowTelephonyManager;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Build;
import android.telephony.TelephonyManager;

import com.symerex.client.nfl2010.Host;

@RunWith(RobolectricTestRunner.class)
public class DeviceOsUtilTest {
    /** device's properties come from Build and the package; battery and the GSM network from the system's services. */
    @Test
    public void devicePropertiesBatteryAndNetwork() throws Exception {
	Host host = new Host(System.out);
	host.startApp();
	// The phone's state, as the system reports it.
	ShadowTelephonyManager tm = shadowOf((TelephonyManager) host.app.getSystemService(Context.TELEPHONY_SERVICE));
	tm.setPhoneType(TelephonyManager.PHONE_TYPE_GSM);
	tm.setNetworkOperator("310260");
	tm.setNetworkOperatorName("Carrier");
	tm.setNetworkType(TelephonyManager.NETWORK_TYPE_HSDPA);
	host.app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 40)
		.putExtra(BatteryManager.EXTRA_SCALE, 200).putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_CHARGING));
	Varargs v = host.lua("local g = device.network().gsm\n"
		+ "return device.hardware, device.platform, device.app, device.manufacturer,\n"
		+ "  g.name .. ' ' .. g.mcc .. ' ' .. g.mnc .. ' ' .. g.level .. ' ' .. tostring(g.active), device.battery()");
	assertEquals(Build.MODEL, v.tojstring(1));
	assertEquals("Android/" + Build.VERSION.RELEASE, v.tojstring(2));
	assertEquals(host.app.getPackageName(), v.tojstring(3));
	assertEquals(Build.MANUFACTURER, v.tojstring(4));
	assertEquals("Carrier 310 260 HSPA true", v.tojstring(5));
	assertEquals(20, v.toint(6));
	assertEquals(true, v.arg(7).toboolean());
    }

    /** util's base32 and json (malformed too), os.date (formats Java can't take too)/time/getenv, resource(name), and os.execute's view intent reaching the app's deep link. */
    @Test
    public void utilOsAndResource() throws Exception {
	Host host = new Host(System.out);
	host.startApp();
	host.ownTask();
	System.setProperty("hapi.env", "from-java");
	Varargs v = host.lua("local j = util.jsondecode('{\"x\":[1,2,{\"y\":\"z\"}],\"t\":true}')\n"
		+ "return util.base32encode('hello'), util.base32decode(util.base32encode('hello!')),\n"
		+ "  util.jsonencode({b={1,2}}), j.x[3].y, j.t,\n"
		+ "  os.date('!%Y-%m-%d %H:%M:%S', 86400), os.date('!*t', 86400).wday, os.time{year=2012,month=1,day=2,hour=3,min=4,sec=5},\n"
		+ "  os.getenv('hapi.env'), os.getenv('app_name'), resource('main.lua'),\n"
		+ "  util.jsondecode('{\"player\": '), os.date('!%d.%m.%Y (day %w)', 86400), os.date('!%u', 3 * 86400)");
	assertEquals("NBSWY3DP", v.tojstring(1));
	assertEquals("hello!", v.tojstring(2));
	assertEquals("{\"b\":[1,2]}", v.tojstring(3));
	assertEquals("z", v.tojstring(4));
	assertEquals(true, v.arg(5).toboolean());
	assertEquals("1970-01-02 00:00:00", v.tojstring(6));
	assertEquals(6, v.toint(7));
	assertEquals(1325473445, v.toint(8));
	assertEquals("from-java", v.tojstring(9));
	assertEquals(host.app.getString(com.symerex.client.nfl2010.R.string.app_name), v.tojstring(10));
	try (InputStream in = host.app.getAssets().open("main.lua"); Scanner s = new Scanner(in, "UTF-8")) {
	    assertEquals(s.useDelimiter("\\A").next(), v.tojstring(11));
	}
	// Malformed JSON is nil; a format Java can't take is expanded by Lua's own strftime; %u
	// is the ISO weekday (a Sunday is 7).
	assertTrue(v.arg(12).isnil());
	assertEquals("02.01.1970 (day 5)", v.tojstring(13));
	assertEquals("7", v.tojstring(14));
	host.lua("event.sethandler(function(e) if e.code == event.OPEN_URL then OPENED = e.url end end)");
	assertEquals(0, host.lua("return os.execute('nfl2010://game/42')").toint(1));
	assertEquals("nfl2010://game/42", host.luaUntil("return OPENED ~= nil, OPENED").tojstring(2));
    }

    /** On a phone without Wi-Fi, device.network() still answers, and gsm.apn lists both of the carriers provider's APNs from [1]. */
    @Test
    public void networkWithoutWifiListsEveryApn() throws Exception {
	Host host = new Host(System.out);
	host.startApp();
	shadowOf((TelephonyManager) host.app.getSystemService(Context.TELEPHONY_SERVICE)).setPhoneType(TelephonyManager.PHONE_TYPE_GSM);
	shadowOf((ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE)).setNetworkInfo(ConnectivityManager.TYPE_WIFI, null);
	ShadowContentResolver.registerProviderInternal("telephony", new ContentProvider() {
	    public boolean onCreate() { return true; }
	    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
		MatrixCursor c = new MatrixCursor(new String[] { "apn" });
		c.addRow(new Object[] { "internet" });
		c.addRow(new Object[] { "mms" });
		return c;
	    }
	    public String getType(Uri uri) { return null; }
	    public Uri insert(Uri uri, ContentValues values) { return null; }
	    public int delete(Uri uri, String selection, String[] args) { return 0; }
	    public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
	});
	Varargs v = host.lua("local a = device.network().gsm.apn return #a, a[1], a[2]");
	assertEquals(2, v.toint(1));
	assertEquals("internet", v.tojstring(2));
	assertEquals("mms", v.tojstring(3));
    }

    /** os.date's yday and %j count the day itself half an hour after midnight on a summer-time date. */
    @Test
    public void dayOfYearJustAfterMidnightInSummerTime() throws Exception {
	Host host = new Host(System.out);
	host.startApp();
	TimeZone zone = TimeZone.getDefault();
	try {
	    TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));
	    // 2012-07-01 00:30 EDT, day 183 of a leap year.
	    Varargs v = host.lua("return os.date('*t', 1341117000).yday, os.date('%j', 1341117000)");
	    assertEquals(183, v.toint(1));
	    assertEquals("183", v.tojstring(2));
	} finally {
	    TimeZone.setDefault(zone);
	}
    }
}
