package com.symerex.client.luaj.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.gsm.SmsMessage;
import android.util.Log;

/**
 * A reference implementation of a broadcast receiver to intercept incoming sms.
 * If the message received matches the sms criteria, it launches the target
 * associated with it.
 */
public class AndroidSmsReceiver extends BroadcastReceiver {
	/**
	 * Debug tag String.
	 */
	private static final String LOG_TAG = "AndroidSMSReceiver";

	/**
	 * The activity to launch if the incoming content is a match.
	 */
	protected Class<AndroidLauncherActivity> launcher = AndroidLauncherActivity.class;

	/**
	 * Performs the actual work when a sms broadcast is received.
	 *
	 * @param context
	 *            The context of the registered Broadcast receiver
	 * @param intent
	 *            The incoming intent
	 */
	@Override
	public void onReceive(Context context, Intent intent) {
		if (intent.getAction().equals("android.provider.Telephony.SMS_RECEIVED")) {
			Bundle b = intent.getExtras();
			if (b != null) {
				SmsMessage[] sms = null;
				Object[] pdus = (Object[]) b.get("pdus");

				sms = new SmsMessage[pdus.length];
				for (int i = 0; i < sms.length; i++) {
					sms[i] = SmsMessage.createFromPdu((byte[]) pdus[i]);

					String from = "alerts.example";
					// programmatic way for getting the from address
					try {
						Class<?> d = Class.forName(context.getPackageName()
								.concat(".R$string"));
						int id = d.getField("from_address")
								.getInt(null);

						from = context.getResources().getString(id);
					} catch (Exception e) {
						e.printStackTrace();
					}

					if (sms[i].getDisplayOriginatingAddress().equalsIgnoreCase(
							from)) {
						String message = sms[i].getDisplayMessageBody();
						Log.i(LOG_TAG, "[SMSApp] onReceiveIntent: " + message);

						Intent smsIntent = new Intent(context, launcher);

						smsIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
								| Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
						smsIntent.putExtras(b);
						context.startActivity(smsIntent);
						break;
					}
				}
			}
		}
	}
}
