package com.symerex.client.sys.device;

import android.accounts.AccountManager;
import android.app.Activity;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Handler;
import android.os.PowerManager;
import android.os.Vibrator;
import android.provider.Settings;
import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;

import com.symerex.client.android.AndroidReceiver;
import com.symerex.client.android.NetworkHandler;
import com.symerex.client.sys.Callback;
import com.symerex.client.sys.Device;
import com.symerex.client.sys.Event;
import com.symerex.client.sys.Net;
import com.symerex.client.sys.NetworkInfo;
import com.symerex.client.sys.event.AndroidEvent;
import com.symerex.client.sys.media.AndroidMediaPlayerManager;
import com.symerex.client.sys.util.AndroidUtil;

import java.util.Locale;

/**
 * Device for Android: properties from Build and the system services, networks from
 * NetworkHandler, and the broadcasts (battery, backlight, SD card, A2DP, phone call, TV-out, push
 * registration) turned into events. The receivers are AndroidReceivers, registered and
 * unregistered together by the application.
 */
public class AndroidDevice implements Device {
	private static final String PUSH_REGISTER = "com.google.android.c2dm.intent.REGISTER";
	private static final String PUSH_UNREGISTER = "com.google.android.c2dm.intent.UNREGISTER";
	private static final String PUSH_REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";
	private static final String PUSH_SERVICE_PACKAGE = "com.google.android.gsf";
	private static final String HDMI_PLUGGED = "android.intent.action.HDMI_PLUGGED";
	private static final String A2DP_STATE_CHANGED = "android.bluetooth.a2dp.profile.action.CONNECTION_STATE_CHANGED";
	private static final String A2DP_EXTRA_STATE = "android.bluetooth.profile.extra.STATE";

	/** The activity given to the constructor, or null when built on another context. */
	protected final Activity ctx;
	protected final Context context;
	protected final Event evt;
	/** A further network listener of a subclass, see createNetworkListener. */
	protected BroadcastReceiver networkListener;

	private final Handler handler;
	private final AccountHandler accountHandler;
	private final NetworkHandler networkHandler;

	private PowerManager.WakeLock wakeLock;
	private AndroidMediaPlayerManager.AndroidPlayback tvOutListener;
	private boolean hasTvOut;
	private boolean tvOutState;
	private boolean onCall;
	private int signalLevel = -1;
	private String pushToken;
	private String pendingPushSender;
	private int pushPort;

	public AndroidDevice(Context context, Event evt, Handler handler, AccountHandler accountHandler) {
		this.ctx = context instanceof Activity ? (Activity) context : null;
		this.context = context;
		this.evt = evt;
		this.handler = handler;
		this.accountHandler = accountHandler;

		networkHandler = new NetworkHandler(context, evt);
		createNetworkListener();

		new BatteryReceiver();
		new BacklightReceiver();
		new SDCardReceiver();
		new A2DPReceiver();
		new PhoneCallReceiver();
		new TvOutReceiver();
		new PushRegistrationReceiver();

		TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		tm.listen(new PhoneStateListener() {
			@Override
			public void onSignalStrengthsChanged(SignalStrength s) {
				signalLevel = level(s);
			}
		}, PhoneStateListener.LISTEN_SIGNAL_STRENGTHS);
	}

	public AndroidDevice(Activity activity, Event evt) {
		this(activity, evt, new Handler(activity.getMainLooper()), null);
	}

	/**
	 * NetworkHandler already listens for connectivity changes and posts the network events. A
	 * subclass may set networkListener to a NetworkListener of its own here.
	 */
	protected void createNetworkListener() {
	}

	/** Posts a network event on each connectivity change. */
	protected class NetworkListener extends AndroidReceiver {
		protected NetworkListener() {
			super();
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			if (ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction()))
				evt.postNetworkEvent();
		}

		public Intent register(Context c) {
			if (c instanceof Activity)
				return register((Activity) c);
			return c.registerReceiver(this, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
		}

		public Intent register(Activity activity) {
			return activity.registerReceiver(this, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
		}
	}

	private AndroidEvent events() {
		return (AndroidEvent) evt;
	}

	// --- receivers

	private class BatteryReceiver extends AndroidReceiver {
		@Override
		public void onReceive(Context c, Intent i) {
			int level = batteryLevel(i);
			if (level >= 0)
				events().postBatteryEvent(level);
		}

		public Intent register(Context c) {
			return c.registerReceiver(this, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
		}
	}

	private class BacklightReceiver extends AndroidReceiver {
		@Override
		public void onReceive(Context c, Intent i) {
			events().postBacklightEvent(Intent.ACTION_SCREEN_ON.equals(i.getAction()));
		}

		public Intent register(Context c) {
			IntentFilter f = new IntentFilter(Intent.ACTION_SCREEN_ON);
			f.addAction(Intent.ACTION_SCREEN_OFF);
			return c.registerReceiver(this, f);
		}
	}

	private class SDCardReceiver extends AndroidReceiver {
		@Override
		public void onReceive(Context c, Intent i) {
			String path = i.getData() != null ? i.getData().getPath() : null;
			if (Intent.ACTION_MEDIA_MOUNTED.equals(i.getAction()))
				events().postSDInsertedEvent(path);
			else
				events().postSDRemovedEvent(path);
		}

		public Intent register(Context c) {
			IntentFilter f = new IntentFilter(Intent.ACTION_MEDIA_MOUNTED);
			f.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
			f.addAction(Intent.ACTION_MEDIA_REMOVED);
			f.addDataScheme("file");
			return c.registerReceiver(this, f);
		}
	}

	private class A2DPReceiver extends AndroidReceiver {
		@Override
		public void onReceive(Context c, Intent i) {
			events().postBluetoothA2DPEvent(i.getIntExtra(A2DP_EXTRA_STATE, 0));
		}

		public Intent register(Context c) {
			return c.registerReceiver(this, new IntentFilter(A2DP_STATE_CHANGED));
		}
	}

	private class PhoneCallReceiver extends AndroidReceiver {
		@Override
		public void onReceive(Context c, Intent i) {
			String state = i.getStringExtra(TelephonyManager.EXTRA_STATE);
			boolean call = state != null && !TelephonyManager.EXTRA_STATE_IDLE.equals(state);
			synchronized (AndroidDevice.this) {
				onCall = call;
			}
			events().postPhoneCallEvent(call);
		}

		public Intent register(Context c) {
			return c.registerReceiver(this, new IntentFilter(TelephonyManager.ACTION_PHONE_STATE_CHANGED));
		}
	}

	private class TvOutReceiver extends AndroidReceiver {
		@Override
		public void onReceive(Context c, Intent i) {
			boolean state = i.getBooleanExtra("state", false);
			AndroidMediaPlayerManager.AndroidPlayback listener;
			synchronized (AndroidDevice.this) {
				hasTvOut = true;
				tvOutState = state;
				listener = tvOutListener;
			}
			if (listener != null)
				listener.onTvOutStateChanged(state);
			events().postTvOutEvent(state);
		}

		public Intent register(Context c) {
			return c.registerReceiver(this, new IntentFilter(HDMI_PLUGGED));
		}
	}

	private class PushRegistrationReceiver extends AndroidReceiver {
		@Override
		public void onReceive(Context c, Intent i) {
			String token = i.getStringExtra("registration_id");
			String error = i.getStringExtra("error");
			boolean unregistered = i.getStringExtra("unregistered") != null;
			int port;
			synchronized (AndroidDevice.this) {
				if (token != null)
					pushToken = token;
				if (unregistered)
					pushToken = null;
				port = pushPort;
			}
			events().postPushRegisterEvent(42, error, port, !unregistered, error == null, token);
		}

		public Intent register(Context c) {
			IntentFilter f = new IntentFilter(PUSH_REGISTRATION);
			f.addCategory(c.getPackageName());
			return c.registerReceiver(this, f, "com.google.android.c2dm.permission.SEND", null);
		}
	}

	// --- Android extras

	/**
	 * The application added a Google account (error null) or failed to (error set): resume the
	 * push registration that waited for it.
	 */
	public void accountAdded(String error) {
		String sender;
		int port;
		synchronized (this) {
			sender = pendingPushSender;
			pendingPushSender = null;
			port = pushPort;
		}
		if (error != null)
			events().postPushRegisterEvent(42, error, port, true, false, null);
		else if (sender != null && !startPushRegistration(sender))
			events().postPushRegisterEvent(42, "SERVICE_NOT_AVAILABLE", port, true, false, null);
	}

	private final Runnable wakeLockReleaser = new Runnable() {
		public void run() {
			synchronized (AndroidDevice.this) {
				if (wakeLock != null && wakeLock.isHeld())
					wakeLock.release();
			}
		}
	};

	/** Keeps the screen on (during playback). */
	@SuppressWarnings("deprecation")
	public synchronized void acquireWakeLock() {
		handler.removeCallbacks(wakeLockReleaser);
		if (wakeLock == null) {
			PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
			wakeLock = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ON_AFTER_RELEASE, "AndroidDevice");
		}
		if (!wakeLock.isHeld())
			wakeLock.acquire();
	}

	/** Lets the screen turn off, now (0) or after the given number of seconds. */
	public synchronized void releaseWakeLock(int delaySeconds) {
		handler.removeCallbacks(wakeLockReleaser);
		if (delaySeconds <= 0)
			wakeLockReleaser.run();
		else
			handler.postDelayed(wakeLockReleaser, delaySeconds * 1000L);
	}

	/** The playback told of TV-out plug changes. */
	public synchronized void setTvOutListener(AndroidMediaPlayerManager.AndroidPlayback p) {
		tvOutListener = p;
	}

	// --- Device

	public String getHardware() {
		return Build.MODEL;
	}

	public String getFirmware() {
		return Build.DISPLAY;
	}

	public String getPlatformName() {
		return "Android";
	}

	public String getPlatformVersion() {
		return Build.VERSION.RELEASE;
	}

	public String getAppName() {
		return context.getPackageName();
	}

	public String getManufacturer() {
		return Build.MANUFACTURER;
	}

	public NetworkInfo[] networks(boolean activeOnly) {
		return networkHandler.networks(activeOnly);
	}

	/**
	 * Android grants permissions when the application is installed, so the user is never asked
	 * here; data the application may not read comes back null.
	 */
	public String getProtectedData(int which, int level, boolean[] prompted) {
		if (prompted != null)
			prompted[0] = false;

		TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		try {
			switch (which) {
			case 0: // mdn
				return tm.getLine1Number();
			case 2: // esn: 8 hex digits
			case 3: { // meid: 14 hex digits
				if (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_CDMA)
					return null;
				String id = tm.getDeviceId();
				return id != null && id.length() == (which == 2 ? 8 : 14) ? id : null;
			}
			case 4: // imsi
				return tm.getSubscriberId();
			case 5: // imei
				return tm.getPhoneType() == TelephonyManager.PHONE_TYPE_GSM ? tm.getDeviceId() : null;
			case 8: // wifi_enable
				return String.valueOf(((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).isWifiEnabled());
			case 9: // serial
				return Build.SERIAL;
			case 10:
			case 11:
				return getPath(which);
			case 12: // android_id
				return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
			default: // nai, pin, permissions: not available on Android
				return null;
			}
		} catch (SecurityException e) {
			return null;
		}
	}

	/** The Android permission that covers a permission id, or null when none is needed. */
	private static String permission(int id) {
		switch (id) {
		case 20: return "android.permission.GET_TASKS";
		case 21: return "android.permission.BLUETOOTH";
		case 24: return "android.permission.WRITE_SETTINGS";
		case 26: return "android.permission.GET_ACCOUNTS";
		case 28: return "android.permission.WRITE_EXTERNAL_STORAGE";
		case 29: return "android.permission.WAKE_LOCK";
		case 30: return "android.permission.INJECT_EVENTS";
		case 31:
		case 38: return "android.permission.INTERNET";
		case 32: return "android.permission.ACCESS_FINE_LOCATION";
		case 34: return "android.permission.READ_CALENDAR";
		case 35: return "android.permission.READ_PHONE_STATE";
		case 36: return "android.permission.RECORD_AUDIO";
		case 39: return "android.permission.SET_WALLPAPER";
		case 41: return "android.permission.ACCESS_WIFI_STATE";
		default: return null;
		}
	}

	public boolean[] getProtectedData(int[] permissionIds, boolean[] prompted, int level) {
		if (prompted != null)
			prompted[0] = false;
		boolean[] granted = new boolean[permissionIds.length];
		for (int i = 0; i < permissionIds.length; i++) {
			String p = permission(permissionIds[i]);
			granted[i] = p == null || context.checkCallingOrSelfPermission(p) == PackageManager.PERMISSION_GRANTED;
		}
		return granted;
	}

	@SuppressWarnings("deprecation")
	public boolean isAirplaneModeOn() {
		return Settings.System.getInt(context.getContentResolver(), Settings.System.AIRPLANE_MODE_ON, 0) != 0;
	}

	public boolean isSilentModeOn() {
		AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		return am.getRingerMode() != AudioManager.RINGER_MODE_NORMAL;
	}

	private Intent batteryStatus() {
		return context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
	}

	/** Percent, or -1. */
	private static int batteryLevel(Intent status) {
		if (status == null)
			return -1;
		int level = status.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
		int scale = status.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
		return level >= 0 && scale > 0 ? level * 100 / scale : -1;
	}

	public int getBatteryLevel() {
		return batteryLevel(batteryStatus());
	}

	public int isBatteryCharging() {
		Intent status = batteryStatus();
		if (status == null)
			return -1;
		int s = status.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
		if (s == -1 || s == BatteryManager.BATTERY_STATUS_UNKNOWN)
			return -1;
		return s == BatteryManager.BATTERY_STATUS_CHARGING || s == BatteryManager.BATTERY_STATUS_FULL ? 1 : 0;
	}

	/** Signal level 0 (none) to 4 (great), as the status bar shows it. */
	static int level(SignalStrength s) {
		if (s.isGsm()) {
			int asu = s.getGsmSignalStrength();
			if (asu <= 2 || asu == 99) return 0;
			if (asu >= 12) return 4;
			if (asu >= 8) return 3;
			if (asu >= 5) return 2;
			return 1;
		}
		int dbm = s.getCdmaDbm();
		if (dbm >= -75) return 4;
		if (dbm >= -85) return 3;
		if (dbm >= -95) return 2;
		if (dbm >= -100) return 1;
		return 0;
	}

	/** 0 to 4, or -1 before the first reading. */
	public int getSignalStrength() {
		return signalLevel;
	}

	public boolean openBrowser(String url, Net.Options options) {
		Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		try {
			context.startActivity(i);
			return true;
		} catch (ActivityNotFoundException e) {
			return false;
		}
	}

	public void vibrate(int millis) {
		((Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE)).vibrate(millis);
	}

	/** 10 the SD card, 11 internal storage. */
	public String getPath(int drive) {
		switch (drive) {
		case 10:
			return AndroidUtil.getExternalStorage(context);
		case 11:
			return AndroidUtil.getInternalStorage(context);
		default:
			return null;
		}
	}

	/** Opens the upgrade url, when asked to, then calls back. */
	public void upgrade(boolean upgrade, Callback callback, String url) {
		if (upgrade)
			openBrowser(url, null);
		if (callback != null)
			callback.call(null);
	}

	private PendingIntent appIdentity() {
		return PendingIntent.getBroadcast(context, 0, new Intent(), 0);
	}

	private boolean startPushRegistration(String sender) {
		Intent i = new Intent(PUSH_REGISTER);
		i.setPackage(PUSH_SERVICE_PACKAGE);
		i.putExtra("app", appIdentity());
		i.putExtra("sender", sender);
		return context.startService(i) != null;
	}

	/**
	 * Asks the push service to register (with the androidService sender) or unregister. The
	 * result comes as a push register event (42). Without a Google account the application is
	 * first asked to add one.
	 *
	 * @return true if the request was started
	 */
	public boolean registerPush(boolean enable, int port, String androidService, String rimService, String url) {
		synchronized (this) {
			pushPort = port;
		}
		if (!enable) {
			Intent i = new Intent(PUSH_UNREGISTER);
			i.setPackage(PUSH_SERVICE_PACKAGE);
			i.putExtra("app", appIdentity());
			return context.startService(i) != null;
		}
		if (androidService == null)
			return false;
		if (AccountManager.get(context).getAccountsByType("com.google").length == 0) {
			if (accountHandler == null)
				return false;
			synchronized (this) {
				pendingPushSender = androidService;
			}
			handler.post(new Runnable() {
				public void run() {
					accountHandler.onAddAccount();
				}
			});
			return true;
		}
		return startPushRegistration(androidService);
	}

	public synchronized boolean pushEnabled() {
		return pushToken != null;
	}

	public boolean getCapsRtspseek() {
		return true;
	}

	public boolean getCapsPgdlseek() {
		return true;
	}

	/** No fragmented MP4 player comes with the platform. */
	public boolean getCapsFmp4() {
		return false;
	}

	public boolean getCapsPgdl() {
		return true;
	}

	public boolean getCapsEHRPD() {
		TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		return tm.getPhoneType() == TelephonyManager.PHONE_TYPE_CDMA;
	}

	public boolean getCapsLTE() {
		TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		return tm.getNetworkType() == TelephonyManager.NETWORK_TYPE_LTE;
	}

	/** android.net.http.HttpResponseCache came with API level 13. */
	public boolean getCapsHttpCache() {
		return Build.VERSION.SDK_INT >= 13;
	}

	/** True once the platform has reported an HDMI / TV-out plug state. */
	public synchronized boolean hasTvOut() {
		return hasTvOut;
	}

	public synchronized boolean tvOut() {
		return tvOutState;
	}

	public synchronized boolean phoneCall() {
		return onCall;
	}

	public String getDeviceLanguage() {
		return Locale.getDefault().getLanguage();
	}

	public String getDeviceMacAddr() {
		return ((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).getConnectionInfo().getMacAddress();
	}
}
