package com.symerex.client.sys;

/**
 * Adds events to the device calendar (Sys.calendar).
 */
public interface Calendar
{
    /** repInterval may be null (no recurrence); repUntil 0 means no end. */
    public Schedule.Task calendarEvent(String title, String body, int start, int end, String repInterval, int repUntil);
}
