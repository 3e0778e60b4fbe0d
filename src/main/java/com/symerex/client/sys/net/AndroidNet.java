package com.symerex.client.sys.net;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Handler;
import android.os.StatFs;

import com.symerex.client.sys.Net;
import com.symerex.client.sys.Schedule;
import com.symerex.client.sys.util.AndroidUtil;

import java.io.IOException;
import java.net.InetAddress;

/**
 * Net for Android: sockets, datagrams and files as in J2seNet, plus the Android parts (routing
 * through the requested interface, connectivity and APN checks, file system space, SMS).
 */
public class AndroidNet extends J2seNet {
	protected final Context ctx;
	/** Handler on which SMS operations run. */
	private final Handler poster;

	public AndroidNet(Context ctx, Schedule schedule, Handler poster) {
		super(schedule);
		this.ctx = ctx;
		this.poster = poster;
	}

	/**
	 * Makes sure the interface requested by the options (iface 1 mobile, 2 wifi, 0 any) can carry
	 * traffic to host, bringing up the mobile interface beside wifi when needed.
	 *
	 * @param host the host to route, or null to check the interface only
	 * @return false if the requested interface is not available
	 */
	public static boolean requestRoute(Context ctx, String host, int timeoutMs, Net.Options options) {
		if (options == null || options.iface == 0)
			return true;

		ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
		switch (options.iface) {
		case 2: {
			NetworkInfo wifi = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
			return wifi != null && wifi.isConnected();
		}
		case 1: {
			NetworkInfo mobile = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
			if (mobile == null || !mobile.isAvailable())
				return false;
			NetworkInfo active = cm.getActiveNetworkInfo();
			if (active != null && active.getType() == ConnectivityManager.TYPE_MOBILE && active.isConnected())
				return true;

			// Another interface is the default one: bring up the high priority mobile
			// connection and route the host through it.
			if (cm.startUsingNetworkFeature(ConnectivityManager.TYPE_MOBILE, "enableHIPRI") < 0)
				return false;
			long deadline = System.currentTimeMillis() + timeoutMs;
			NetworkInfo hipri = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE_HIPRI);
			while ((hipri == null || !hipri.isConnected()) && System.currentTimeMillis() < deadline) {
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					return false;
				}
				hipri = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE_HIPRI);
			}
			if (hipri == null || !hipri.isConnected())
				return false;
			if (host == null)
				return true;
			try {
				byte[] a = InetAddress.getByName(host).getAddress();
				int addr = (a[3] & 0xff) << 24 | (a[2] & 0xff) << 16 | (a[1] & 0xff) << 8 | (a[0] & 0xff);
				return cm.requestRouteToHost(ConnectivityManager.TYPE_MOBILE_HIPRI, addr);
			} catch (IOException e) {
				return false;
			}
		}
		default:
			return false;
		}
	}

	/** @return true when a network is connected */
	public static boolean isConnected(Context ctx) {
		ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo active = cm.getActiveNetworkInfo();
		return active != null && active.isConnected();
	}

	/**
	 * Fails with error -4 when the active connection is a mobile one through another APN.
	 */
	public static void checkApn(Context ctx, String apn) throws IOException {
		ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo active = cm.getActiveNetworkInfo();
		if (active != null && active.getType() == ConnectivityManager.TYPE_MOBILE && !apn.equalsIgnoreCase(active.getExtraInfo()))
			throw new Net.NetException(-4, "APN " + apn + " not available");
	}

	/**
	 * Hook for headers that every HTTP request carries, called after the request's parameters
	 * are set; this network adds none.
	 */
	protected void setCustomHeaders(Object cxn) throws IOException {
	}

	/** Free bytes of {internal, sd, music, videos}; -1 when unknown. */
	public long[] availfs() {
		return new long[] {
			free(AndroidUtil.getInternalStorage(ctx)),
			free(AndroidUtil.getExternalStorage(ctx)),
			free(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC).getPath()),
			free(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES).getPath()),
		};
	}

	private static long free(String path) {
		try {
			StatFs st = new StatFs(path);
			return (long) st.getAvailableBlocks() * st.getBlockSize();
		} catch (Exception e) {
			return -1;
		}
	}

	public Net.Socket sms(String addr, String msg, Net.Notification callback) {
		return new AndroidSmsOp(ctx, addr, msg, callback, poster);
	}
}
