package com.symerex.client.sys.lbs;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import com.symerex.client.sys.Callback;
import com.symerex.client.sys.Gps;
import com.symerex.client.sys.Log;
import com.symerex.client.sys.Schedule;

/**
 * Location fixes from the LocationManager. While a request runs, the enabled providers feed a
 * listener; on each timer tick the newest fix (from the listener or the providers' last known
 * locations) is reported. Errors: 1 when every provider is disabled, 2 for any other failure.
 */
public class AndroidLocation implements Gps {
	private static final String[] PROVIDERS = {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER};

	private final Context ctx;
	private final Schedule schedule;
	private final Log log;

	public AndroidLocation(Context ctx, Schedule schedule, Log log) {
		this.ctx = ctx;
		this.schedule = schedule;
		this.log = log;
	}

	private LocationManager manager() {
		return (LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE);
	}

	/** Indices 1 to 3: whether the gps, network and passive providers are enabled. */
	public boolean[] gps() {
		LocationManager lm = manager();
		if (lm == null)
			return null;
		boolean[] status = new boolean[GPS_VALUES.length];
		for (int i = 1; i < GPS_VALUES.length; i++) {
			status[i] = lm.isProviderEnabled(GPS_VALUES[i]);
		}
		return status;
	}

	public Schedule.Task location(final Gps.Notification callback, int initDelay, int loopDelay, int repeatCount, Object extra) {
		final LocationManager lm = manager();
		// Without a loop delay there is nothing to repeat (schedule.gps(fn) asks for one fix).
		final int count = loopDelay == 0 ? 1 : repeatCount;
		final Location[] latest = new Location[1];

		final LocationListener listener = new LocationListener() {
			public void onLocationChanged(Location l) {
				synchronized (latest) {
					latest[0] = l;
				}
			}
			public void onProviderDisabled(String provider) {}
			public void onProviderEnabled(String provider) {}
			public void onStatusChanged(String provider, int status, Bundle extras) {}
		};

		try {
			for (int i = 0; i < PROVIDERS.length; i++) {
				if (lm.isProviderEnabled(PROVIDERS[i]))
					lm.requestLocationUpdates(PROVIDERS[i], loopDelay, 0, listener, Looper.getMainLooper());
			}
		} catch (Exception e) {
			log.log("location updates", e);
		}

		final Schedule.Task timer = schedule.schedule(new Callback() {
			int ticks;

			public void call(Object[] args) {
				try {
					report(lm, latest, callback);
				} finally {
					if (count > 0 && ++ticks >= count)
						lm.removeUpdates(listener);
				}
			}
		}, null, initDelay, loopDelay, count);

		return new Schedule.Task() {
			public boolean cancel() {
				lm.removeUpdates(listener);
				return timer.cancel();
			}

			public boolean isFinished() {
				return timer.isFinished();
			}
		};
	}

	private void report(LocationManager lm, Location[] latest, Gps.Notification callback) {
		Location fix;
		try {
			boolean enabled = false;
			synchronized (latest) {
				fix = latest[0];
			}
			for (int i = 0; i < PROVIDERS.length; i++) {
				if (!lm.isProviderEnabled(PROVIDERS[i]))
					continue;
				enabled = true;
				Location l = lm.getLastKnownLocation(PROVIDERS[i]);
				if (l != null && (fix == null || l.getTime() > fix.getTime()))
					fix = l;
			}
			if (!enabled) {
				callback.onLocationError("location disabled", 1);
				return;
			}
		} catch (Exception e) {
			callback.onLocationError(e.toString(), 2);
			return;
		}
		if (fix == null)
			callback.onLocationError("no location fix", 2);
		else
			callback.onLocation(fix.getLatitude(), fix.getLongitude(), fix.getAccuracy(), fix.getTime());
	}
}
