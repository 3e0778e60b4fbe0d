package com.symerex.client.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.util.Vector;

public abstract class AndroidReceiver extends BroadcastReceiver {
	/**
	 * Every instance joins this shared list on construction and is never removed.
	 */
	private static final Vector<AndroidReceiver> receivers = new Vector<AndroidReceiver>();
	/**
	 * Makes repeated register or unregister calls no-ops. It is set before the loop, so failed
	 * receivers still count as registered.
	 */
	private static boolean registered = false;
	
	/**
	 * Return the Intent that this Receiver should be registered against.
	 * 
	 * @param ctx The context that will be used to call registerReceiver
	 * @return The Intent that this Receiver register for.
	 */
	public abstract Intent register(Context ctx);
	
	public AndroidReceiver() {
		receivers.add(this);
	}
	
	public static final void unRegisterReceivers(Context ctx) {
		if(registered) {
			registered = false;
			for(int i = 0; i < receivers.size(); i++) {
				try {
					// Failures are logged per receiver so the rest are still processed.
					ctx.unregisterReceiver(receivers.elementAt(i));
				} catch(Exception e) {
					Log.e(AndroidReceiver.class.toString(), "Error trying to unregister a receiver", e);
				}
			}
		}
	}

	/**
	 * Receivers constructed after this has run are not registered until an unregister and register
	 * cycle.
	 */
	public static final void regsiterReceivers(Context ctx) {
		if(!registered) {
			registered = true;
			for(int i = 0; i < receivers.size(); i++) {
				try {
					AndroidReceiver rcvr = receivers.elementAt(i);
					// The returned Intent is not used here.
					rcvr.register(ctx);
				} catch(Exception e) {
					Log.e(AndroidReceiver.class.toString(), "Error trying to register a receiver", e);
				}
			}
		}
	}
	
}
