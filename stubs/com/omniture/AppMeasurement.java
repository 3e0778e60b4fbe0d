package com.omniture;

import android.app.Application;

import java.util.Hashtable;
import java.util.Vector;

/**
 * Stand-in for com.omniture.AppMeasurement, the analytics SDK the "omniture" Lua
 * library wraps. The SDK is outside code that no package registry serves; this class
 * has only the members omniture.java uses. It sends nothing: each call is recorded
 * in {@link #calls}, and the last one made is kept in {@link #last}, so a test can read
 * what the app set and reported.
 */
public class AppMeasurement {

	public boolean debugTracking;
	public boolean ssl;
	public String account;
	public String trackingServer;
	public String trackingServerSecure;

	/** One entry per call: {"track", vars} or {"trackLink", url, linkType, linkName, vars}. */
	public final Vector<Object[]> calls = new Vector<Object[]>();

	/** The last one made. */
	public static volatile AppMeasurement last;

	public AppMeasurement(Application application) {
		last = this;
	}

	public void track(Hashtable vars) {
		calls.add(new Object[] { "track", vars });
	}

	public void trackLink(String url, String linkType, String linkName, Hashtable vars) {
		calls.add(new Object[] { "trackLink", url, linkType, linkName, vars });
	}
}
