package com.symerex.client.luaj;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;

import org.luaj.vm2.Buffer;
import org.luaj.vm2.LuaError;
import org.luaj.vm2.LuaInteger;
import org.luaj.vm2.LuaString;
import org.luaj.vm2.LuaTable;
import org.luaj.vm2.LuaValue;

/**
 * Implements the time and date functions of the Lua os library, formatting either through the
 * binding or through locale tables held in the os table.
 */
public class OsDateTime {
	
	private static final int DATE_FIELDS = 9;
	/**
	 * 86,400,000 ms.
	 */
	private static final int MILLISECONDS_PER_DAY = 24 * 60 * 60 * 1000;
	
	private static final LuaString DATE_YEAR   = LuaValue.valueOf("year");
	private static final LuaString DATE_MONTH  = LuaValue.valueOf("month");
	private static final LuaString DATE_DAY    = LuaValue.valueOf("day");
	private static final LuaString DATE_HOUR   = LuaValue.valueOf("hour");
	private static final LuaString DATE_MIN    = LuaValue.valueOf("min");
	private static final LuaString DATE_SEC    = LuaValue.valueOf("sec");
	private static final LuaString DATE_WDAY   = LuaValue.valueOf("wday");
	private static final LuaString DATE_YDAY   = LuaValue.valueOf("yday");
	private static final LuaString DATE_ISDST  = LuaValue.valueOf("isdst");
	private static final LuaString DATE_AS_TABLE  = LuaValue.valueOf("*t");
	private static final LuaString DATE_FORMAT_US = LuaValue.valueOf("%m/%d/%y");
	private static final LuaString DATE_FORMAT_ISO8601 = LuaValue.valueOf("%Y-%m-%d");
	private static final LuaString TIME_FORMAT_24HOUR = LuaValue.valueOf("%H:%M");
	private static final LuaString TIME_FORMAT_24HOUR_WSECS = LuaValue.valueOf("%H:%M:%S");
	
	public static LuaValue time(OsBinding oslib, LuaTable t, boolean[] isNetworkTime) {
		long resultMs;
		// day, month and year are required because their default of -1 raises an error; hour
		// defaults to 12 and min and sec to 0. Fields are read in the default time zone.
		if (t != null) {
			Calendar c = Calendar.getInstance();
			c.set(Calendar.DAY_OF_MONTH, dateField(t, DATE_DAY, -1));
			// Lua months run 1-12 and Calendar months run 0-11.
			c.set(Calendar.MONTH, dateField(t, DATE_MONTH, -1) - 1);
			c.set(Calendar.YEAR, dateField(t, DATE_YEAR, -1));
			c.set(Calendar.HOUR_OF_DAY, dateField(t, DATE_HOUR, 12));
			c.set(Calendar.MINUTE, dateField(t, DATE_MIN, 0));
			c.set(Calendar.SECOND, dateField(t, DATE_SEC, 0));
			c.set(Calendar.MILLISECOND, 0);
			resultMs = c.getTime().getTime();
		} else {
			resultMs = oslib.time(isNetworkTime);
		}
		
		long resultSeconds = (resultMs / 1000);
		// Seconds outside the int range give nil rather than a wrapped number.
		return resultSeconds >= Integer.MIN_VALUE && resultSeconds <= Integer.MAX_VALUE ?
				LuaInteger.valueOf((int) resultSeconds) :
				LuaValue.NIL;
	}
	
	/** Get a date field from a table */
	private static int dateField(LuaTable t, LuaString key, int defaultValue) {
		// A value that is not an integer counts as missing, so the default is used or the error is
		// raised.
		LuaValue v = t.get(key);
		if ( v.isinttype() ) {
			defaultValue = v.toint();
		} else if (defaultValue < 0) {
			throw new LuaError("field '" + key + "' missing in date table");
		}
		return defaultValue;
	}
	
	public static LuaValue date(OsBinding oslib, LuaValue value, LuaValue optFormat, long timeInMs) {
		LuaString format;
		if (optFormat.isnil()) {
			format = LuaValue.valueOf("%c");
		} else {
			format = optFormat.strvalue();
		}

		boolean useUTC = false;
		// The '!' prefix selects GMT and is stripped before the "*t" test, so "!*t" returns a UTC
		// table.
		if (format.length() > 0 && format.luaByte(0) == '!') {
			useUTC = true;
			format = format.substring(1, format.length()); //skip '!'
		}

		TimeZone tz = (useUTC? TimeZone.getTimeZone("GMT"): TimeZone.getDefault());
		Calendar cal = Calendar.getInstance(tz);
		cal.setTime(new Date(timeInMs));

		LuaValue result;
		if (DATE_AS_TABLE.equals(format)) {
			LuaTable table = new LuaTable(0, DATE_FIELDS);
			result = table;
			table.set(DATE_ISDST, LuaValue.valueOf(oslib.isDaylight(tz, timeInMs, cal)));
			table.set(DATE_YEAR, LuaInteger.valueOf(cal.get(Calendar.YEAR)));
			table.set(DATE_MONTH, LuaInteger.valueOf(cal.get(Calendar.MONTH) + 1));
			table.set(DATE_DAY, LuaInteger.valueOf(cal.get(Calendar.DAY_OF_MONTH)));
			table.set(DATE_HOUR, LuaInteger.valueOf(cal.get(Calendar.HOUR_OF_DAY)));
			table.set(DATE_MIN, LuaInteger.valueOf(cal.get(Calendar.MINUTE)));
			table.set(DATE_SEC, LuaInteger.valueOf(cal.get(Calendar.SECOND)));
			// Calendar's Sunday=1 to Saturday=7 numbering is used as is for wday.
			table.set(DATE_WDAY, LuaInteger.valueOf(cal.get(Calendar.DAY_OF_WEEK)));
			table.set(DATE_YDAY, LuaInteger.valueOf(computeDayOfYear(cal)));
		} else {
			int flen = format.length();
			// The initial capacity is 1.5 times the format length, e.g. 10 gives 15; the buffer
			// grows beyond that as needed.
			Buffer lbuf = new Buffer(flen + (flen>>1));
			// The binding's native formatter is tried first; only if it returns false is the
			// format expanded here from the locale tables in value.
			result = oslib.nativeStrftime(lbuf, format, timeInMs, cal) ? lbuf.tostring() : strftime(oslib, value, format, cal);
		}

		return result;
	}
	
	/**
	 * Get a string formatted according to the preferences of the locale. Currently, only the 
	 * date/time related tables in lua are used.
	 * 
	 * @param oslib
	 *        the os binding
	 * @param value
	 *        the main os lib lua object
	 * @param fmt
	 *        the output format desired
	 * @param cal
	 *        the calendar
	 * @return
	 *        the formatted string
	 */
	private static LuaString strftime(OsBinding oslib, LuaValue value, LuaString fmt, Calendar cal) {
		int flen = fmt.length();
		Buffer lbuf = new Buffer(flen + (flen>>1));
		strftime(oslib, value, lbuf, fmt, cal);
		return lbuf.tostring();
	}
	
	private static void strftime(OsBinding oslib, LuaValue argValue, Buffer lbuf, LuaString fmt, Calendar cal) {
		int flen = fmt.length();
		for (int i=0; i<flen; i++) {
			int c = fmt.luaByte(i);
			// A '%' as the last byte fails this test after the increment, so it falls to the else
			// branch and is copied literally.
			if (c == '%' && ++i < flen) {
				switch (fmt.luaByte(i)) {
					case '%':
						lbuf.append((byte) '%');
						break;
					case 'A': // full weekday name, according to the current locale
						// DAY_OF_WEEK runs from 1 for Sunday to 7, so os.DAYS and os.SHORT_DAYS
						// are indexed 1-7 starting with Sunday.
						lbuf.append(getLocaleDateString(argValue, DAYS, cal.get(Calendar.DAY_OF_WEEK)));
						break;
					case 'a': // abbreviated weekday name, according to the current locale
						lbuf.append(getLocaleDateString(argValue, SHORT_DAYS, cal.get(Calendar.DAY_OF_WEEK)));
						break;
					case 'B': // full month name, according to the current locale
						lbuf.append(getLocaleDateString(argValue, MONTHS, cal.get(Calendar.MONTH) + 1));
						break;
					case 'b': // 'h' abbreviated month name, according to the current locale
					case 'h':
						lbuf.append(getLocaleDateString(argValue, SHORT_MONTHS, cal.get(Calendar.MONTH) + 1));
						break;
					case 'C': // century number (0-99)
						int century = cal.get(Calendar.YEAR)/100;
						fixedWidthField(lbuf, century, 2, true);
						break;
					case 'c': // preferred date and time representation for the current locale
						// %c, %x, %X and %r expand a locale format string recursively, so such a
						// string must not contain the specifier that reads it.
						strftime(oslib, argValue, lbuf, getLocaleFormat(argValue, LOCALE_DATE_TIME), cal);
						break;
					case 'D': //equivalent to %m/%d/%y
						strftime(oslib, argValue, lbuf, DATE_FORMAT_US, cal);
						break;
					case 'd': // day of the month (01-31)
						fixedWidthField(lbuf, cal.get(Calendar.DAY_OF_MONTH), 2, true);
						break;
					case 'e': // like %d, the day of the month as a decimal number, but a leading zero is replaced by a space
						fixedWidthField(lbuf, cal.get(Calendar.DAY_OF_MONTH), 2, false);
						break;
					case 'F': // equivalent to %Y-%m-%d
						strftime(oslib, argValue, lbuf, DATE_FORMAT_ISO8601, cal);
						break;
					case 'H': // hour (24-hour clock) (00-23)
						fixedWidthField(lbuf, cal.get(Calendar.HOUR_OF_DAY), 2, true);
						break;
					case 'I': // hour (12-hour clock)  (01-12)
						int hour12 = cal.get(Calendar.HOUR);
						// Calendar.HOUR runs 0-11, so both noon and midnight print as 12.
						if (hour12 == 0)
							hour12 = 12;
						fixedWidthField(lbuf, hour12, 2, true);
						break;
					case 'j': // day of the year (001-366)
						fixedWidthField(lbuf, computeDayOfYear(cal), 3, true);
						break;
					case 'k': // hour (24-hour clock) (0-23)
						fixedWidthField(lbuf, cal.get(Calendar.HOUR_OF_DAY), 2, false);
						break;
					case 'l': // like %I, the hour (12-hour clock) (1-12)
						int hour = cal.get(Calendar.HOUR);
						if (hour == 0)
							hour = 12;
						fixedWidthField(lbuf, hour, 2, false);
						break;
					case 'M': // minute (00-59)
						fixedWidthField(lbuf, cal.get(Calendar.MINUTE), 2, true);
						break;
					case 'm': // month (01-12)
						fixedWidthField(lbuf, cal.get(Calendar.MONTH) + 1, 2, true);
						break;
					case 'n': // a newline character
						lbuf.append((byte) '\n');
						break;
					case 'P': // locale's equivalent of either a.m. or p.m, in lowercase
						// AM is 0 and PM is 1, so os.AM_PM holds AM at index 1 and PM at index 2.
						lbuf.append(LuaString.valueOf(getLocaleDateString(argValue, AM_PM, cal.get(Calendar.AM_PM)+1).toString().toLowerCase()));
						break;
					case 'p': // locale's equivalent of either a.m. or p.m. (12-hour clock)
						lbuf.append(getLocaleDateString(argValue, AM_PM, cal.get(Calendar.AM_PM)+1));
						break;
					case 'R': //equivalent to %H:%M
						strftime(oslib, argValue, lbuf, TIME_FORMAT_24HOUR, cal);
						break;
					case 'r': // locale's equivalent of the 12-hour time format (locale-dependent), same as %I:%M:%S %p
						strftime(oslib, argValue, lbuf, getLocaleFormat(argValue, LOCALE_AMPM_TIME), cal);
						break;
					case 'S': // second (00-61)
						fixedWidthField(lbuf, cal.get(Calendar.SECOND), 2, true);
						break;
					case 's': //time  in seconds since the epoch
						//always in UTC
						long secondsSince = cal.getTime().getTime();
						lbuf.append(LuaValue.valueOf((int)(secondsSince / 1000)));
						break;
					case 'T': //equivalent to %H:%M:%S
						strftime(oslib, argValue, lbuf, TIME_FORMAT_24HOUR_WSECS, cal);
						break;
					case 't': // a tab character
						lbuf.append((byte) '\t');
						break;
					case 'u': // weekday as a decimal number, range 1 to 7, Monday being 1
						int dow = cal.get(Calendar.DAY_OF_WEEK);
						// Sunday (1) maps to 7, and Monday (2) to 1.
						lbuf.append(LuaValue.valueOf((dow == Calendar.SUNDAY) ? 7 : dow - 1));
						break;
					case 'w': // weekday as a decimal number, range 0 to 6, Sunday being 0
						lbuf.append(LuaValue.valueOf(cal.get(Calendar.DAY_OF_WEEK)-1));
						break;									
					case 'x': //preferred date representation for the current locale without the time
						strftime(oslib, argValue, lbuf, getLocaleFormat(argValue, LOCALE_DATE), cal);
						break;
					case 'X': //preferred time representation for the current locale without the date
						strftime(oslib, argValue, lbuf, getLocaleFormat(argValue, LOCALE_TIME), cal);
						break;
					case 'y': // year, last two digits (00-99)
						int year = cal.get(Calendar.YEAR) % 100;
						fixedWidthField(lbuf, year, 2, true);
						break;
					case 'Y': // year
						// The width is only a minimum, so a four-digit year is printed in full.
						fixedWidthField(lbuf, cal.get(Calendar.YEAR), 2, true);
						break;
					case 'Z': // time zone name or abbreviation, or no bytes if no time zone information exists
						lbuf.append(LuaValue.valueOf(oslib.getTimezone(cal.getTimeZone(), cal)));
						break;
					case 'z': // offset from GMT in hours and minutes
						timeZoneField(lbuf, cal);
						break;
					// An unknown specifier is copied through with its '%'.
					default:
						lbuf.append((byte) '%');
						lbuf.append((byte) fmt.luaByte(i)); //unknown specification
						break;						
				}
			} else
				lbuf.append((byte) c); //non-% character
		}
	}
	
	/**
	 * These are the key names the os table must provide for locale names and formats.
	 */
	private static final String DAYS = "DAYS";
	private static final String MONTHS = "MONTHS";
	private static final String SHORT_DAYS = "SHORT_DAYS";
	private static final String SHORT_MONTHS = "SHORT_MONTHS";
	private static final String AM_PM = "AM_PM";
	private static final String LOCALE_DATE = "LOCALE_DATE";
	private static final String LOCALE_TIME = "LOCALE_TIME";
	private static final String LOCALE_DATE_TIME = "LOCALE_DATE_TIME";
	private static final String LOCALE_AMPM_TIME = "LOCALE_AMPM_TIME";
	
	/**
	 * Get a date string from the locale tables.
	 * 
	 * @param argValue
	 *        the main os lib lua object
	 * @param tableName
	 *        the name of the locale table
	 * @param index
	 *        the index into the table
	 * @return
	 *        the localized date string
	 */
	private static LuaString getLocaleDateString(LuaValue argValue, String tableName, int index) {
		// The os table must hold a subtable under tableName with a non-nil entry at index;
		// otherwise a LuaError names the missing os table.
		if (argValue instanceof LuaTable) {
			LuaTable arg = (LuaTable)argValue;
			LuaValue tbl = arg.get(LuaValue.valueOf(tableName));
			if (tbl instanceof LuaTable) {
				LuaValue v = ((LuaTable)tbl).get(index);
				if (!v.isnil())
					return v.strvalue();
			}
		}
		throw new LuaError("No Locale: Must initialize os." + tableName);
	}
	
	/**
	 * Get the requested format string from the locale tables
	 * 
	 * @param value
	 *        the os lib lua object
	 * @param formatName
	 *        the name of the requested format string
	 * @return
	 *        the format string
	 */
	private static LuaString getLocaleFormat(LuaValue value, String formatName) {
		if (value instanceof LuaTable) {
			LuaTable arg = (LuaTable)value;
			LuaValue v = arg.get(LuaValue.valueOf(formatName));
			if (!v.isnil())
				return v.strvalue();
		}
		throw new LuaError("No Locale: Must initialize os." + formatName);
	}
	
	/**
	 * Append the field to the string buffer with padding if necessary
	 * 
	 * @param buf
	 *        the output buffer
	 * @param value
	 *        the value to be appended
	 * @param width
	 *        the width of value
	 * @param zeros
	 *        pad with zeros if true
	 */
	private static void fixedWidthField(Buffer buf, int value, int width, boolean zeros) {
		// Padding only widens and never truncates, e.g. 7 at width 2 gives "07" or " 7", and 123
		// stays "123".
		LuaString lstr = LuaValue.valueOf(String.valueOf(value));
		
		byte filler = zeros? (byte)'0' : (byte)' ';
		for (int i=lstr.length(); i<width; i++)
			buf.append(filler);
		buf.append(lstr);
	}
	
	
	/**
	 * Get the time zone offset (in milliseconds) from the standard GMT for the provided date.
	 * 
	 * @param cal  the calendar date.
	 * @return miliseconds offset from standard time zone
	 */
	public static int getOffset(Calendar cal){
		TimeZone tz = cal.getTimeZone();
		// The offset is taken at the calendar's wall-clock time, so it includes daylight saving
		// for that date. The month stays 0-based, as TimeZone.getOffset expects.
		return tz.getOffset(GregorianCalendar.AD, 
				            cal.get(Calendar.YEAR), 
				            cal.get(Calendar.MONTH), 
				            cal.get(Calendar.DAY_OF_MONTH), 
				            cal.get(Calendar.DAY_OF_WEEK),
				            cal.get(Calendar.HOUR_OF_DAY)*3600 * 1000 + 
				            cal.get(Calendar.MINUTE)*60 * 1000 + 
				            cal.get(Calendar.SECOND) * 1000 + 
				            cal.get(Calendar.MILLISECOND));	
	}
	
	
	/**
	 * Append the rfc representation of the time zone offset to the string buffer.
	 * 
	 * @param buf
	 *        the output buffer
	 * @param cal
	 *        the Calendar
	 */
	private static void timeZoneField(Buffer buf, Calendar cal) {
		int offset = getOffset(cal);
		if (offset < 0){
			offset = -offset;
			buf.append((byte) '-');
		}
		else{
			buf.append((byte) '+');
		}
		
		// Seconds in the offset are dropped. For example, -19800000 ms becomes '-', then 330
		// minutes, giving "-0530".
		int minutes = offset / 60000;
		fixedWidthField(buf, minutes / 60, 2, true);
		fixedWidthField(buf, minutes % 60, 2, true);
	}
	
	/**
	 * Compute day of year.  Computations of days/weeks need to be  performed 
	 * on the same date before comparisons can be made, this calculates 
	 * day-of-year consistently to make this easier.
	 */
	private static int computeDayOfYear(Calendar c) {
		// c2 is put at Jan 1 00:00:00.000 of the same year and zone; every field down to
		// milliseconds is set so no part of the current time remains.
		Calendar c2 = Calendar.getInstance(c.getTimeZone());
		c2.set(Calendar.YEAR, c.get(Calendar.YEAR));
		c2.set(Calendar.MONTH, 0);
		c2.set(Calendar.DAY_OF_MONTH, 1);
		c2.set(Calendar.HOUR_OF_DAY, 0);
		c2.set(Calendar.MINUTE, 0);
		c2.set(Calendar.SECOND, 0);
		c2.set(Calendar.MILLISECOND, 0);
		long ctime = c.getTime().getTime() + c.get(Calendar.ZONE_OFFSET) + c.get(Calendar.DST_OFFSET);
		long jan1time = c2.getTime().getTime() + c2.get(Calendar.ZONE_OFFSET) + c2.get(Calendar.DST_OFFSET);
		// The quotient is truncated and 1 is added so Jan 1 is day 1. For example, noon on Feb 1
		// is 31.5 days on, which gives 32.
		return (int) ((ctime - jan1time) / MILLISECONDS_PER_DAY) + 1;
	}	

}
