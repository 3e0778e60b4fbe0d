package com.symerex.client.sys.event;

import android.content.Context;
import android.view.OrientationEventListener;

/**
 * Watches the orientation sensor and posts an orientation event (41) to the scripts each time the
 * device turns between portrait and landscape.
 */
public class AndroidOrientationEventListener extends OrientationEventListener {
	private final AndroidEvent event;
	/** The orientation last posted, null until the first reading. */
	private String current;

	public AndroidOrientationEventListener(AndroidEvent event, Context ctx) {
		super(ctx);
		this.event = event;
	}

	@Override
	public void onOrientationChanged(int degrees) {
		if (degrees == ORIENTATION_UNKNOWN)
			return;

		// 0 is the natural (portrait) position; 90 and 270 are the landscape ones.
		String o = ((degrees >= 45 && degrees < 135) || (degrees >= 225 && degrees < 315)) ? "landscape" : "portrait";
		if (!o.equals(current)) {
			current = o;
			event.postOrientationEvent(o, System.currentTimeMillis());
		}
	}

	/**
	 * @return true if the sensor can be read and the listener was enabled
	 */
	public boolean register() {
		if (canDetectOrientation()) {
			enable();
			return true;
		}
		return false;
	}

	/**
	 * @param wasRegistered the result of the matching register() call
	 */
	public void unRegister(boolean wasRegistered) {
		if (wasRegistered) {
			disable();
			current = null;
		}
	}
}
