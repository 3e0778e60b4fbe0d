package com.symerex.client.sys.event;

import android.view.KeyEvent;

import com.symerex.client.sys.Event;
import com.symerex.client.sys.task.AndroidSchedule;

/**
 * Event implementation for Android. Each post call hands the event to the current handler on the
 * posting thread, with the time in schedule (apptime) milliseconds; the handler queues it for the
 * scripts. Events posted while no handler is set are dropped.
 */
public class AndroidEvent implements Event {
	private final AndroidSchedule schedule;
	private Event.Handler handler;
	/** Follows the app events: 32 background, 33 foreground. */
	private boolean foreground = true;

	public AndroidEvent(AndroidSchedule schedule) {
		this.schedule = schedule;
	}

	public synchronized void setHandler(Event.Handler handler) {
		this.handler = handler;
	}

	private synchronized Event.Handler handler() {
		return handler;
	}

	public synchronized boolean isForeground() {
		return foreground;
	}

	private void trackForeground(int code) {
		synchronized (this) {
			if (code == 32)
				foreground = false;
			else if (code == 33)
				foreground = true;
		}
	}

	public void postAppEvent(int code, String url, int time) {
		trackForeground(code);
		Event.Handler h = handler();
		if (h != null)
			h.onAppEvent(code, url, time);
	}

	public void postAppEvent(int code, String url, int time, int pending) {
		trackForeground(code);
		Event.Handler h = handler();
		if (h != null)
			h.onAppEvent(code, url, time, pending);
	}

	public void postPushReceivedEvent(int code, String header, String body, long time) {
		Event.Handler h = handler();
		if (h != null)
			h.onPushReceivedEvent(code, header, body, time);
	}

	public void postPushRegisterEvent(int code, String error, int port, boolean state, boolean status, String token) {
		Event.Handler h = handler();
		if (h != null)
			h.onPushRegisterEvent(code, error, port, state, status, token, schedule.apptime());
	}

	public void postScreenEvent(int code, int width, int height, int screenId) {
		Event.Handler h = handler();
		if (h != null)
			h.onScreenEvent(code, width, height, screenId, schedule.apptime());
	}

	public void postNetworkEvent() {
		Event.Handler h = handler();
		if (h != null)
			h.onNetworkEvent(schedule.apptime());
	}

	/**
	 * @param type 1 key down, 2 key up
	 * @return true if the key was handed to a handler
	 */
	public boolean postKeyEvent(int type, int keyCode, KeyEvent ev, int screenId) {
		Event.Handler h = handler();
		if (h == null)
			return false;

		int meta = ev.getMetaState();
		int modKeys = 0;
		if (ev.isShiftPressed())
			modKeys |= 1;
		if (ev.isAltPressed())
			modKeys |= 2;
		if ((meta & KeyEvent.META_CTRL_ON) != 0)
			modKeys |= 4;

		String modChars = null;
		int alt = ev.getUnicodeChar(KeyEvent.META_ALT_ON);
		if (alt > 0)
			modChars = String.valueOf((char) alt);

		h.onKeyEvent(type, sysKey(keyCode, ev), keyCode, modKeys, screenId,
				schedule.mapEventTime(ev.getEventTime()), modChars);
		return true;
	}

	/** Android key code to the sys key code given to the scripts. */
	static int sysKey(int keyCode, KeyEvent ev) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_DPAD_UP: return -1;
		case KeyEvent.KEYCODE_DPAD_DOWN: return -2;
		case KeyEvent.KEYCODE_DPAD_LEFT: return -3;
		case KeyEvent.KEYCODE_DPAD_RIGHT: return -4;
		case KeyEvent.KEYCODE_DPAD_CENTER: return -5;
		case KeyEvent.KEYCODE_SOFT_LEFT: return -6;
		case KeyEvent.KEYCODE_SOFT_RIGHT: return -7;
		case KeyEvent.KEYCODE_MUTE: return -8;
		case KeyEvent.KEYCODE_MENU: return -9;
		case KeyEvent.KEYCODE_CALL: return -10;
		case KeyEvent.KEYCODE_ENDCALL: return -11;
		case KeyEvent.KEYCODE_HOME: return -12;
		case KeyEvent.KEYCODE_VOLUME_UP: return -13;
		case KeyEvent.KEYCODE_VOLUME_DOWN: return -14;
		case KeyEvent.KEYCODE_SEARCH: return -15;
		case KeyEvent.KEYCODE_ENTER: return '\r';
		case KeyEvent.KEYCODE_DEL: return '\b';
		case KeyEvent.KEYCODE_CLEAR: return 0x7f;
		default: return ev.getUnicodeChar();
		}
	}

	public void postPointerEvent(int code, int x, int y, int screenId, int time) {
		Event.Handler h = handler();
		if (h != null)
			h.onPointerEvent(code, x, y, screenId, time);
	}

	public void postSwipeGesture(int angle, int magnitude, int screenId, int time) {
		Event.Handler h = handler();
		if (h != null)
			h.onSwipeGesture(angle, magnitude, screenId, time);
	}

	/**
	 * @param orientation "portrait" or "landscape"
	 * @param wallClockMs the time of the change, System.currentTimeMillis() based
	 */
	public void postOrientationEvent(String orientation, long wallClockMs) {
		Event.Handler h = handler();
		if (h != null)
			h.onOrientationEvent(orientation, (int) (wallClockMs - schedule.basetime()));
	}

	public void postBatteryEvent(int level) {
		Event.Handler h = handler();
		if (h != null)
			h.onBatteryEvent(level, schedule.apptime());
	}

	public void postBacklightEvent(boolean on) {
		Event.Handler h = handler();
		if (h != null)
			h.onBacklightEvent(on, schedule.apptime());
	}

	public void postSDInsertedEvent(String path) {
		Event.Handler h = handler();
		if (h != null)
			h.onSDInsertedEvent(path, schedule.apptime());
	}

	public void postSDRemovedEvent(String path) {
		Event.Handler h = handler();
		if (h != null)
			h.onSDRemovedEvent(path, schedule.apptime());
	}

	public void postTvOutEvent(boolean connected) {
		Event.Handler h = handler();
		if (h != null)
			h.onTvOutEvent(connected, schedule.apptime());
	}

	public void postBluetoothA2DPEvent(int state) {
		Event.Handler h = handler();
		if (h != null)
			h.onBluetoothA2DPEvent(state, schedule.apptime());
	}

	public void postPhoneCallEvent(boolean onCall) {
		Event.Handler h = handler();
		if (h != null)
			h.onPhoneCallEvent(onCall);
	}
}
