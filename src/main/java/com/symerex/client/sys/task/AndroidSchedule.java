package com.symerex.client.sys.task;

import android.os.SystemClock;

import com.symerex.client.sys.Log;

/**
* Implementation of BasicSchedule for the Android platform.
*/
public class AndroidSchedule extends BasicSchedule {
  /**
   * Captured when the class loads. apptime() counts uptime from here as int milliseconds, so it
   * wraps after about 24.8 days.
   */
  private static final long uptime0 = SystemClock.uptimeMillis();

  public AndroidSchedule(Log log, MainThreadHooks hooks) {
    super(log, hooks);
  }

  public int apptime() {
    return (int) (SystemClock.uptimeMillis() - uptime0);
  }

  /**
   * Map the given event time to schedule time.
   *
   * @param eventTime May be that of MotionEvent, KeyEvent, etc.
   */
  public int mapEventTime(long eventTime) {
    return (int) (eventTime - uptime0);
  }

  public long basetime() {
    // Wall-clock time at which apptime() was zero, so basetime() + apptime() approximates the
    // current wall-clock time.
    return System.currentTimeMillis() - apptime();
  }

  public void notifyForeground() {
    synchronized (this) {
      notify();
    }
  }
}
