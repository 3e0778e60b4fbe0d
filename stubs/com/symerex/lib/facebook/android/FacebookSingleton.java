package com.symerex.lib.facebook.android;

import android.content.Intent;

/**
 * Stand-in for the sign-in SDK wrapper. The SDK is outside code; this class has only the members
 * the app calls (NFLActivity, and AndroidLuaJPlayer by reflection). It holds no session, so no
 * activity result ever completes a sign-in.
 */
public class FacebookSingleton {

	/** Request code of the sign-in activity whose result goes to authorizeCallback. */
	public int AUTH_ACTIVITY_CODE = 32665;

	private static FacebookSingleton instance;

	public static synchronized FacebookSingleton getInstance() {
		if (instance == null)
			instance = new FacebookSingleton();
		return instance;
	}

	/** Receives every activity result; with no sign-in in progress there is nothing to complete. */
	public void authorizeCallback(int requestCode, int resultCode, Intent data) {
	}
}
