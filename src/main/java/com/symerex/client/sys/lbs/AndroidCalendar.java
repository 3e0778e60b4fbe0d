package com.symerex.client.sys.lbs;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CalendarContract;

import com.symerex.client.sys.Calendar;
import com.symerex.client.sys.Callback;
import com.symerex.client.sys.Log;
import com.symerex.client.sys.Schedule;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Adds events to the device calendar through the calendar provider. The insert is queued on the
 * schedule; the returned task cancels it while it has not run yet.
 */
public class AndroidCalendar implements Calendar {
	private final Context ctx;
	private final Schedule schedule;
	private final Log log;

	public AndroidCalendar(Context ctx, Schedule schedule, Log log) {
		this.ctx = ctx;
		this.schedule = schedule;
		this.log = log;
	}

	/**
	 * @param start start time, seconds since 1970
	 * @param end end time, seconds since 1970
	 * @param repInterval recurrence frequency ("daily", "weekly", "monthly", "yearly"), or null
	 * @param repUntil last recurrence, seconds since 1970; 0 for none
	 */
	public Schedule.Task calendarEvent(final String title, final String body, final int start, final int end, final String repInterval, final int repUntil) {
		return schedule.queue(new Callback() {
			public void call(Object[] args) {
				try {
					Uri uri = insert(title, body, start, end, repInterval, repUntil);
					if (uri == null)
						log.log("calendar: event not added");
				} catch (Exception e) {
					log.log("calendar", e);
				}
			}
		}, null);
	}

	Uri insert(String title, String body, int start, int end, String repInterval, int repUntil) {
		ContentResolver cr = ctx.getContentResolver();

		long calendarId = -1;
		Cursor c = cr.query(CalendarContract.Calendars.CONTENT_URI, new String[] { CalendarContract.Calendars._ID }, null, null, null);
		if (c != null) {
			if (c.moveToFirst())
				calendarId = c.getLong(0);
			c.close();
		}
		if (calendarId < 0)
			return null;

		ContentValues v = new ContentValues();
		v.put(CalendarContract.Events.CALENDAR_ID, calendarId);
		v.put(CalendarContract.Events.TITLE, title);
		v.put(CalendarContract.Events.DESCRIPTION, body);
		v.put(CalendarContract.Events.DTSTART, start * 1000L);
		v.put(CalendarContract.Events.EVENT_TIMEZONE, TimeZone.getDefault().getID());
		if (repInterval == null) {
			v.put(CalendarContract.Events.DTEND, end * 1000L);
		} else {
			// A recurring event carries a duration instead of an end time.
			String rule = "FREQ=" + repInterval.toUpperCase(Locale.ROOT);
			if (repUntil != 0) {
				SimpleDateFormat f = new SimpleDateFormat("yyyyMMdd'T'HHmmss'Z'");
				f.setTimeZone(TimeZone.getTimeZone("UTC"));
				rule += ";UNTIL=" + f.format(new Date(repUntil * 1000L));
			}
			v.put(CalendarContract.Events.RRULE, rule);
			v.put(CalendarContract.Events.DURATION, "P" + (end - start) + "S");
		}
		return cr.insert(CalendarContract.Events.CONTENT_URI, v);
	}
}
