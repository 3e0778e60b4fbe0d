package com.symerex.client.luaj;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.luaj.vm2.Varargs;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLocationManager;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.provider.CalendarContract;

import com.symerex.client.nfl2010.Host;

@RunWith(RobolectricTestRunner.class)
public class LbsTest {
    /** schedule.gps gets the fix the location manager has, and LOCATION_DISABLED once every provider is off. */
    @Test
    public void gpsFixAndDisabledError() throws Exception {
	Host host = new Host(System.out);
	host.startApp();
	ShadowLocationManager lm = shadowOf((LocationManager) host.app.getSystemService(Context.LOCATION_SERVICE));
	lm.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
	Location fix = new Location(LocationManager.GPS_PROVIDER);
	fix.setLatitude(40.5);
	fix.setLongitude(-74.25);
	fix.setAccuracy(12);
	fix.setTime(1234567);
	lm.simulateLocation(fix);
	host.lua("schedule.gps(function(ok, t, err, code) GPS = tostring(ok) .. ' ' .. t.lat .. ' ' .. t.long .. ' ' .. t.accuracy .. ' ' .. t.t end)");
	assertEquals("true 40.5 -74.25 12 1234567", host.luaUntil("return GPS ~= nil, GPS").tojstring(2));
	lm.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
	lm.setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
	host.lua("schedule.gps(function(ok, t, err, code) NOGPS = tostring(ok) .. ' ' .. tostring(t) .. ' ' .. code end)");
	Varargs v = host.luaUntil("return NOGPS ~= nil, NOGPS, schedule.LOCATION_DISABLED");
	assertEquals("false nil " + v.toint(3), v.tojstring(2));
    }

    /** The system's calendar provider, as far as AndroidCalendar uses it: one calendar, and the events added. */
    public static class CalendarProvider extends ContentProvider {
	static final List<ContentValues> events = new ArrayList<ContentValues>();

	public boolean onCreate() {
	    return true;
	}

	public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
	    MatrixCursor c = new MatrixCursor(new String[] { CalendarContract.Calendars._ID });
	    if (uri.equals(CalendarContract.Calendars.CONTENT_URI))
		c.addRow(new Object[] { 7L });
	    return c;
	}

	public Uri insert(Uri uri, ContentValues values) {
	    if (!uri.equals(CalendarContract.Events.CONTENT_URI))
		return null;
	    events.add(values);
	    return Uri.withAppendedPath(uri, String.valueOf(events.size()));
	}

	public String getType(Uri uri) {
	    return null;
	}

	public int delete(Uri uri, String selection, String[] args) {
	    return 0;
	}

	public int update(Uri uri, ContentValues values, String selection, String[] args) {
	    return 0;
	}
    }

    /** schedule.calendar inserts an event, and a weekly one with its rule and duration, into the first calendar. */
    @Test
    public void calendarEventsGoToTheProvider() throws Exception {
	CalendarProvider.events.clear();
	Robolectric.setupContentProvider(CalendarProvider.class, CalendarContract.AUTHORITY);
	Host host = new Host(System.out);
	host.startApp();
	host.lua("schedule.calendar('Kickoff', 'Game day', 1325473445, 1325484245)\n"
		+ "schedule.calendar('Practice', 'Weekly', 1325473445, 1325477045, 'weekly', 1328151845)");
	host.waitFor(new Host.Until() {
	    public boolean reached(Activity a) {
		return CalendarProvider.events.size() == 2;
	    }
	});
	ContentValues e = CalendarProvider.events.get(0);
	assertEquals(7L, (long) e.getAsLong(CalendarContract.Events.CALENDAR_ID));
	assertEquals("Kickoff", e.getAsString(CalendarContract.Events.TITLE));
	assertEquals("Game day", e.getAsString(CalendarContract.Events.DESCRIPTION));
	assertEquals(1325473445000L, (long) e.getAsLong(CalendarContract.Events.DTSTART));
	assertEquals(1325484245000L, (long) e.getAsLong(CalendarContract.Events.DTEND));
	e = CalendarProvider.events.get(1);
	assertEquals("FREQ=WEEKLY;UNTIL=20120202T030405Z", e.getAsString(CalendarContract.Events.RRULE));
	assertEquals("P3600S", e.getAsString(CalendarContract.Events.DURATION));
    }
}
