package com.symerex.client.sys.device;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;

import com.symerex.client.sys.Callback;
import com.symerex.client.sys.Event;

/**
 * The Sprint version of the Android device class to address special
 * requirements of the Sprint devices.
 * <p>
 * Current sample code includes implementations of SPRINT specific features.
 */
public class SprintAndroidDevice extends AndroidDevice {

	/**
	 * Action string sent when an update has completed
	 */
	public static final String ACTION_UPDATE_COMPLETED = "com.symerex.client.sprinttv.UPDATE_COMPLETE";

	/**
	 * Action string for requesting for upgrade
	 */
	public static final String ACTION_UPGRADE_CHECK = "com.sprint.action.UPGRADE_CHECK";

	/**
	 * Key String for request extra data
	 */
	public static final String EXTRA_ALT_TITLE = "com.sprint.ce.updater.EXTRA_ALT_TITLE";

	/**
	 * Key String for request extra data
	 */
	public static final String EXTRA_ALT_UPDATE_URL = "com.sprint.ce.updater.EXTRA_ALT_URL";

	/**
	 * Key String for request extra data
	 */
	public static final String EXTRA_NO_PROMPT = "com.sprint.ce.updater.EXTRA_NO_PROMPT";

	/**
	 * Key String for request extra data
	 */
	public static final String EXTRA_POST_UPDATE_ACTION = "com.sprint.ce.updater.EXTRA_POST_UPDATE_ACTION";

	/**
	 * Constructor.
	 *
	 * @param activity
	 *            The current Activity context.
	 * @param evt
	 *            The Event manager used to post events.
	 */
	public SprintAndroidDevice(Activity activity, Event evt) {
		super(activity, evt);
	}

	/**
	 * Creates Sprint specific network event listener.
	 */
	protected void createNetworkListener() {
		networkListener = new SprintNetworkListener();
	}

	/**
	 * Retrieves protected data from the device.
	 *
	 * @param type
	 *            data identifier.
	 * @param index
	 *            index identifier for the data.
	 * @param error
	 *            an array of boolean to indicate error.
	 *
	 * @return The requested data, or null if it is not available.
	 */
	@Override
	public String getProtectedData(int type, int index, boolean[] error) {
		String value = null;

		if (error != null && error.length > 0) {
			error[0] = false;
		}

		switch (type) {
		case 1: // read through the Sprint system properties
			try {
				Class<?> SystemProperties = Class
						.forName("com.sprint.internal.SystemProperties");

				if (SystemProperties != null) {
					Object inst = SystemProperties.getConstructor(
							Context.class).newInstance(ctx);

					Object result = SystemProperties.getMethod("getString",
							new Class[] { int.class }).invoke(inst,
							Integer.valueOf(2));

					if (result instanceof String) {
						value = (String) result;
					}
				}
			} catch (Throwable t) {
				t.printStackTrace();
			}
			break;

		default:
			value = super.getProtectedData(type, index, error);
			break;
		}

		return value;
	}

	/**
	 * Initiates the special SPRINT update application so it can check for new
	 * update.
	 *
	 * @param upgrade
	 *            check if an update exists.
	 * @param callback
	 *            the object to notify with the result of the request.
	 * @param param
	 *            an URL to point to an alternative source for the update file.
	 */
	@Override
	public void upgrade(boolean upgrade, Callback callback, String param) {
		if (upgrade) { // send post update intent to self
			try {
				Intent intent = new Intent(ACTION_UPGRADE_CHECK);
				intent.setData(Uri.parse(param));

				intent.putExtra(EXTRA_ALT_TITLE,
						"Performing update check for Sprint TV Application...");

				intent.putExtra(EXTRA_NO_PROMPT, false);

				Intent postUpdate = new Intent(ACTION_UPDATE_COMPLETED);
				postUpdate.addCategory(Intent.CATEGORY_DEFAULT);
				postUpdate.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

				intent.putExtra(EXTRA_POST_UPDATE_ACTION, postUpdate);

				ctx.startActivityForResult(intent, 0);
			} catch (RuntimeException e) {
			}
		}
	}

	protected class SprintNetworkListener extends NetworkListener {
		protected SprintNetworkListener() {
			super();
		}

		/**
		 * Implementation of java broadcast receiver for network intent filters.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
				NetworkInfo nwInfo = intent
						.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
				if (nwInfo != null && nwInfo.isConnected()) {
					new com.symerex.client.sys.NetworkInfo().netClass = 1;
				}
				evt.postNetworkEvent();
			}
		}

		/**
		 * Registers network intent filter.
		 *
		 * @param activity
		 *            the current activity.
		 */
		@Override
		public Intent register(Activity activity) {
			IntentFilter filter = new IntentFilter(
					ConnectivityManager.CONNECTIVITY_ACTION);
			filter.addAction("android.intent.action.PHONE_STATE");
			return activity.registerReceiver(networkListener, filter);
		}
	}
}
