package com.symerex.client.sys;

public interface Gps
{
    /** Names of the flags returned by gps() at indices 1 to 3: whether each provider is enabled. */
    public static final String[] GPS_VALUES = {"", "gps", "network", "passive"};

    public interface Notification
    {
        public void onLocation(double latitude, double longitude, double accuracy, long time);

        /** code 1 = location disabled, 2 = location error. */
        public void onLocationError(String error, int code);
    }

    /** Provider flags at indices 1 to 3 (see GPS_VALUES), or null when unavailable. */
    public boolean[] gps();

    /** repeatCount 0 repeats without limit; cancelling the task stops the updates. */
    public Schedule.Task location(Notification callback, int initDelay, int loopDelay, int repeatCount, Object extra);
}
