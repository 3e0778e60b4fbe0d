package com.symerex.client.luaj.android;

import android.app.Activity;
import android.app.KeyguardManager;
import android.app.KeyguardManager.KeyguardLock;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.PowerManager;
import android.telephony.gsm.SmsMessage;
import android.text.util.Linkify;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A reference implementation of an activity that can be used to show a alert
 * message and launch a target activity simultaneously, when a incoming sms
 * matches pre-defined criteria. When the activity is created the first line
 * of the message is shown on the main screen.
 */
public class AndroidLauncherActivity extends Activity {
	/**
	 * Debug tag String
	 */
	public static final String LOG_TAG = "GameAlertActivity";

	/**
	 * ID of the message view component.
	 */
	public static final int MESSAGE_VIEW = 3;

	/**
	 * The message alert view.
	 */
	private TextView messageView;

	/**
	 * Wake lock to be used when the activity initiates.
	 */
	private PowerManager.WakeLock wl = null;

	/**
	 * Lock to bypass the key guard.
	 */
	private KeyguardLock kl = null;

	/**
	 * The target activity to launch if the user did not choose to close the
	 * message alert. Sub classes of the AndroidLauncherActivity may override this to
	 * override the launch behaviour.
	 */
	protected String target = "com.symerex.client.luaj.android.AndroidLuaJPlayer";

	/**
	 * Reference to the complete message received.
	 */
	private String data = null;

	/**
	 * The timestamp when the message was received.
	 */
	private long time = 0;

	/**
	 * Creates the activity, message view and displays the matched message.
	 *
	 * @param savedInstanceState
	 *            The previous state of the activity to be restored
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		PowerManager pm = (PowerManager) this
				.getSystemService(Context.POWER_SERVICE);

		KeyguardManager km = (KeyguardManager) this
				.getSystemService(Context.KEYGUARD_SERVICE);

		if (km.inKeyguardRestrictedInputMode()) {
			kl = km.newKeyguardLock(LOG_TAG);
			kl.disableKeyguard();
		}

		this.requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(createMessageView());

		wl = pm.newWakeLock((PowerManager.SCREEN_BRIGHT_WAKE_LOCK
				| PowerManager.ACQUIRE_CAUSES_WAKEUP),
				LOG_TAG);
		wl.setReferenceCounted(false);
		wl.acquire();

		messageView = (TextView) findViewById(MESSAGE_VIEW);

		Bundle b = this.getIntent().getExtras();
		if (b != null) {
			SmsMessage[] sms = null;
			Object[] pdus = (Object[]) b.get("pdus");

			sms = new SmsMessage[pdus.length];
			StringBuilder body = new StringBuilder();
			for (int n = 0; n < pdus.length; n++) {
				sms[n] = SmsMessage.createFromPdu((byte[]) pdus[n]);
				body.append(sms[n].getDisplayMessageBody());
			}
			data = body.toString();
			time = sms[0].getTimestampMillis();

			// show only the first line; a single-line message is shown whole
			int end = data.indexOf('\n');
			messageView.setText(end < 0 ? data : data.substring(0, end));
		}
	}

	/**
	 * Initiates the target activity and finishes the current activity.
	 */
	private void lauchTargetActivity() {
		Intent i = new Intent("com.symerex.client.action.SMSLAUNCH");
		i.setComponent(new ComponentName(getPackageName(), target));
		i.putExtra("message", data);
		i.putExtra("time", time);
		startActivity(i);

		finish();
	}

	/**
	 * Creates the view component(s) and adds them programmatically to display
	 * the incoming content.
	 *
	 * @return The top most view component.
	 */
	private View createMessageView() {
		LinearLayout ll = new LinearLayout(this);
		ll.setLayoutParams(new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.FILL_PARENT));
		ll.setOrientation(LinearLayout.VERTICAL);
		ll.setMinimumWidth(310);

		TextView tv = new TextView(this);
		tv.setId(MESSAGE_VIEW);
		tv.setAutoLinkMask(Linkify.ALL);
		tv.setTextAppearance(this, android.R.style.TextAppearance_Medium);
		tv.setGravity(Gravity.CENTER);
		tv.setPadding(10, 0, 10, 0);
		tv.setLayoutParams(new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.FILL_PARENT));

		ll.addView(tv);
		ll.addView(createButtonsView());
		return ll;
	}

	/**
	 * Creates a component to display a row of buttons programmatically
	 *
	 * @return The top most view component.
	 */
	private View createButtonsView() {
		LinearLayout ll = new LinearLayout(this);
		ll.setBackgroundColor(0x80FFFFFF);
		ll.setGravity(Gravity.CENTER);
		ll.setPadding(2, 2, 2, 2);
		ll.setLayoutParams(new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));

		Button buttonWatch = new Button(this);
		buttonWatch.setText("Watch Now");
		buttonWatch.setLayoutParams(new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, 1));
		buttonWatch.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				lauchTargetActivity();
			}
		});
		ll.addView(buttonWatch);

		Button buttonClose = new Button(this);
		buttonClose.setText("Close");
		buttonClose.setLayoutParams(new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, 1));
		buttonClose.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		ll.addView(buttonClose);

		return ll;
	}

	/**
	 * Overrides the finish method to clean up any lock reference to ensure the
	 * device can sleep.
	 */
	@Override
	public void finish() {
		if (wl != null) {
			wl.release();
		}
		if (kl != null) {
			kl.reenableKeyguard();
		}

		super.finish();
	}

	@Override
	protected void onDestroy() {
		if (wl != null) {
			wl.release();
		}
		if (kl != null) {
			kl.reenableKeyguard();
		}
		super.onDestroy();
	}
}
