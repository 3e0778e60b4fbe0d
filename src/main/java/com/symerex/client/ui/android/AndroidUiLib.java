/*
 * Android side of a Lua-facing UI library: it keeps the current Activity in a static weak
 * reference, finds resource ids by reflection on the app's generated R classes, and turns Lua
 * requests into Activity calls. Those requests cover navigation, showing bundles or dialogs, and
 * picking a contact. Loaded bundles are cached by name in bundles, and the Lua callbacks for each
 * bundle name are kept in bundleMap. Most methods use wrActivity and pkgName without a null check,
 * so setActivity must run first. View work is posted with runOnUiThread, and callOnUiThread blocks
 * a worker thread until the main thread returns a result.
 */
package com.symerex.client.ui.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Contacts;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

import com.symerex.client.android.AndroidScreen;
import com.symerex.client.app.android.LuaActivity;
import com.symerex.client.app.android.MobiCsiApplication;
import com.symerex.client.luaj.AbstractUiLib;
import com.symerex.client.luaj.android.AndroidLuaJPlayer;
import com.symerex.client.sys.ByteSegment;
import com.symerex.client.sys.CallbackWithResult;
import com.symerex.client.sys.Sys;
import com.symerex.client.ui.UiBundle;
import com.symerex.client.ui.UiElement;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.util.Enumeration;
import java.util.Hashtable;

import org.luaj.vm2.LuaFunction;
import org.luaj.vm2.LuaString;
import org.luaj.vm2.LuaTable;
import org.luaj.vm2.LuaValue;

public class AndroidUiLib extends AbstractUiLib implements AndroidLuaJPlayer.ActivityResultHandler {

	private static final boolean DEBUG = false;
	private final static String TAG = "MobiLog";

	/**
	 * Shared by every instance; getActivity returns null once the referenced Activity has been
	 * collected.
	 */
	static WeakReference<Activity> wrActivity;
	/**
	 * Maps numeric view ids to their R field names; rebuilt from scratch on each setActivity.
	 */
	static Hashtable<Integer, String> idNameMap = null;

	/**
	 * Request code given to the contact picker and matched again in onActivityResult(int, int,
	 * Intent).
	 */
	private static final int PICK_CONTACT = 1;
	/**
	 * Set by getContactDetails and handed to onContactPick when the result arrives; a second
	 * request before a result replaces the first callback.
	 */
	static LuaFunction abCallback;

	/**
	 * Each constructor overwrites this, so it holds the most recently built instance.
	 */
	static AndroidUiLib instance = null;

	public Hashtable<String, UiBundle> bundles = new Hashtable<String, UiBundle>();
	/**
	 * Set by checkUiElement when a bundle's main element is shown; reloadBundle uses it.
	 */
	public String lastBundleLoaded;

	private final AndroidScreen screen;
	WeakReference<AlertDialog> dialog;
	/**
	 * Set on the calling thread before the dialog runnable is posted and cleared on the UI thread
	 * after the dialog exists, so showDialog also refuses a second dialog in that gap.
	 */
	private volatile boolean dialogPending;
	
	/**
	 * Stored only; the csiApp constructor and allowBackNavigation set it, while the player
	 * constructor leaves it false.
	 */
	public boolean backNavigationAllowed;

	private final Sys sys;
	private AndroidLuaJPlayer player;
	private MobiCsiApplication csiApp;

	/**
	 * Calls setActivity with the player, so wrActivity, pkgName and idNameMap are ready as soon as
	 * construction ends.
	 */
	public AndroidUiLib(AndroidLuaJPlayer player, Sys sys, AndroidScreen screenImpl) {
		super(sys,null);
		AndroidUiLib.instance = this;

		this.sys = sys;
		screen = screenImpl;

		this.player = player;
		setActivity(player);
	}

	/**
	 * Sets no activity; setActivity has to be called before methods that read wrActivity.
	 */
	public AndroidUiLib(MobiCsiApplication csiApp, Sys sys, AndroidScreen screenImpl) {
		super(sys, null);
		AndroidUiLib.instance = this;

		this.sys = sys;
		screen = screenImpl;

		this.csiApp = csiApp;
		this.backNavigationAllowed = true;
		
	}

	/**
	 * Taken from the first activity given to setActivity and never replaced; every app R class
	 * name is built from it.
	 */
	static String pkgName;

	/**
	 * Holds the Lua callbacks registered for one bundle name.
	 */
	public class UiBundleBinding {
		public final String name;
		public final LuaFunction onLoaded;
		public final LuaFunction onChange;
		public final LuaFunction onBack;

		public UiBundleBinding(String name, LuaFunction onLoaded,
				LuaFunction onChange, LuaFunction onBack) {
			this.name = name;
			this.onLoaded = onLoaded;
			this.onChange = onChange;
			this.onBack = onBack;
		}

		/**
		 * Dialog form: onCancel is stored as onBack and onChange stays null.
		 */
		public UiBundleBinding(String name, LuaFunction onLoaded,
				LuaFunction onCancel) {
			this(name, onLoaded, null, onCancel);
		}
	}

	public Hashtable<String, UiBundleBinding> bundleMap = new Hashtable<String, UiBundleBinding>();

	static String clsLayout, clsDrawable, clsId;
	static String androidRClsId;

	/**
	 * Reads the static field with the given name from pkgName + ".R$layout"; any failure, such as
	 * an unknown name or a null pkgName, is swallowed and gives 0.
	 */
	public static int layout(String name) {
		int i = 0;
		try {
			if (clsLayout == null) {
				clsLayout = pkgName.concat(".R$layout");
			}

			Class<?> c = Class.forName(clsLayout);
			i = c.getField(name).getInt(null);
		} catch (Exception e) {
		}
		return i;
	}

	public static int drawable(String name) {
		int i = 0;
		try {
			if (clsDrawable == null) {
				clsDrawable = pkgName.concat(".R$drawable");
			}

			Class<?> c = Class.forName(clsDrawable);
			i = c.getField(name).getInt(null);
		} catch (Exception e) {
		}
		return i;
	}

	/**
	 * Tries the app's R$id first, then android.R$id, so framework ids also resolve; 0 when neither
	 * has the field.
	 */
	public static int id(String name) {
		int i;
		try {
			if (clsId == null) {
				clsId = pkgName.concat(".R$id");
			}

			Class<?> c = Class.forName(clsId);
			i = c.getField(name).getInt(null);
		} catch (Exception e) {
			try {
				if (androidRClsId == null) {
					androidRClsId = "android".concat(".R$id");
				}

				Class<?> c = Class.forName(androidRClsId);
				i = c.getField(name).getInt(null);
			} catch (Exception e2) {
				i = 0;
			}
		}
		return i;
	}

	/**
	 * The framework tab ids go in first, then app ids overwrite any equal keys; an exception stops
	 * the loop and keeps the entries already added.
	 */
	static void createIdNameMap() {
		idNameMap = new Hashtable<Integer, String>();

		try {
			/* the default tabhost ids are not found in our generate R.java class. */
			idNameMap.put(android.R.id.tabhost, "tabhost");
			idNameMap.put(android.R.id.tabcontent, "tabcontent");
			idNameMap.put(android.R.id.tabs, "tabs");

			Field[] fields = Class.forName(pkgName.concat(".R$id")).getFields();
			for (Field field : fields) {
				int id = field.getInt(null);
				String name = field.getName();
				idNameMap.put(id, name);
			}

		} catch (Exception e) {
		}
	}

	/**
	 * A dialog still referenced is shown again here, while releaseActivity dismisses it, so the
	 * pair hides and restores it across activity changes.
	 */
	public void setActivity(Activity activity) {
		wrActivity = new WeakReference<Activity>(activity);
		if (screen != null)
			screen.setActivity(activity);

		if (pkgName == null) {
			pkgName = activity.getPackageName();
		}

		if (dialog != null && dialog.get() != null) {
			dialog.get().show();
		}

		createIdNameMap();
	}

	public Activity getActivity() {
		return (wrActivity != null) ? wrActivity.get() : null;
	}

	public void releaseActivity() {
		if (dialog != null && dialog.get() != null) {
			dialog.get().dismiss();
		}
	}

	@Override
	protected UiBundle loadBundle(String name) {
		// When the constructor throws, null is returned and nothing is cached.
		Activity activity = wrActivity.get();
		UiBundle uib = bundles.get(name);
		if (uib == null) {
			try {
				uib = new AndroidUiBundle(activity, this.sys, name);
			} catch (Exception e) {
				e.printStackTrace();
				return null;
			}
		}
		
		if (uib != null)
			bundles.put(name, uib);
		
		return uib;
	}
	
	@Override
	protected void navigate(LuaValue[] args) {
		// checktable raises a Lua error when the argument is not a table; only a table whose self
		// carries LuaActivity userdata in __native triggers navigation.
		LuaTable t = args[0].checktable();
		LuaValue self = t.get("self");
		
		if (!self.isnil()) {
			Object nOrigin = self.get("__native").optuserdata(null);
			if (nOrigin instanceof LuaActivity) {
				((LuaActivity)nOrigin).openActivityOrFragment(t);
			}
			
		}
		
		
	}

	@Override
	protected void loadshow(String bundleName, LuaFunction onLoaded, LuaFunction onChange, LuaFunction onBack) {
		// The binding is stored before the screen opens, so the opened screen can look up its
		// callbacks by name; a repeated name replaces the old binding.
		bundleMap.put(bundleName, new UiBundleBinding(bundleName, onLoaded, onChange, onBack));

		Activity activity = wrActivity.get();
		// A LuaActivity opens the bundle as a non-dialog; otherwise an intent from csiApp is used,
		// with the bundle name as its data URI when it has none.
		if(activity instanceof LuaActivity){
			((LuaActivity) activity).openActivityOrFragment(bundleName, false);
		}else {
			Intent navIntent = csiApp.getNavigationIntent(bundleName);
			if (navIntent.getData() == null)
				navIntent.setData(Uri.parse(bundleName));
			activity.startActivity(navIntent);
		}

	}

	@Override
	protected void alert(String bundleName, LuaFunction onLoaded, LuaFunction onCancel) {
		Activity activity = wrActivity.get();
		// A null name on a LuaActivity dismisses the current dialog; otherwise the binding is
		// stored and, on a LuaActivity only, the bundle opens as a dialog.
		if (bundleName == null && activity instanceof LuaActivity) {
			((LuaActivity) activity).dismissDialog();
		} else {
			bundleMap.put(bundleName, new UiBundleBinding(bundleName, onLoaded, onCancel));
			
			if(activity instanceof LuaActivity)
				((LuaActivity) activity).openActivityOrFragment(bundleName, true);
		}
	}

	@Override
	protected void allowBackNavigation(boolean enabled) {
		this.backNavigationAllowed = enabled;
	}
	
	@Override
	protected void navigateBack() {
		Activity activity = wrActivity.get();
		if(activity != null) {
			activity.finish();
		}
	}
	
	public void showMainElement(AndroidUiElement mainElement) {
		UiBundle uibundle = loadBundle(findBundle(mainElement));
		showElement(((AndroidUiBundle) uibundle).mainElement);
	}

	/**
	 * Does nothing until some bundle's main element has been shown.
	 */
	public void reloadBundle(int resid) {
		if (this.lastBundleLoaded != null) {
			AndroidUiBundle bundle = (AndroidUiBundle) bundles.get(this.lastBundleLoaded);
			if (bundle != null) {
				bundle.reload(resid);
				showElement(bundle.mainElement);
			}
		}
	}

	@Override
	protected boolean isDebug() {
		// True only when the package flags include FLAG_DEBUGGABLE; a missing package gives false.
		boolean debug = false;
		Activity activity = wrActivity.get();

		try {
			android.content.pm.PackageInfo packageInfo = activity
					.getPackageManager().getPackageInfo(pkgName, 0);
			int flags = packageInfo.applicationInfo.flags;
			if ((flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
				debug = true;
			}
		} catch (PackageManager.NameNotFoundException e) {
		}

		return debug;
	}

	/**
	 * A view can have only one parent, so it is detached first; setContentView or setView would
	 * otherwise reject it. Only bundle main elements update lastBundleLoaded.
	 */
	private AndroidUiElement checkUiElement(final UiElement uielement) {
		final AndroidUiElement ele = (AndroidUiElement) uielement;
		String bundleName = findBundle(ele);

		final View view = ele.getView();
		ViewParent parent = view.getParent();

		if (parent != null) {
			ViewGroup vparent = (ViewGroup) parent;
			vparent.removeView(view);
		}

		if (bundleName == null) {
			sys.log.log("SysUi: not a root element, " + ele.name);
		} else {
			lastBundleLoaded = bundleName;
		}
		return ele;
	}

	@Override
	protected void showElement(final UiElement uielement) {
		final Activity activity = wrActivity.get();
		activity.runOnUiThread(new Runnable() {
			public void run() {
				AndroidUiElement ele = checkUiElement(uielement);
				activity.getWindow().setContentView(ele.getView());
			}
		});
	}

	@Override
	protected void showDialog(final UiElement uielement, final boolean show) {
		final Activity activity = wrActivity.get();
		if (show) {

			// The check runs on the calling thread; dialogPending covers a runnable that is posted
			// but has not yet run.
			if (dialogPending || (dialog != null && dialog.get() != null)) {
				throw new IllegalStateException("New alert requested before dismissing previous one");
			}
			dialogPending = true;

			activity.runOnUiThread(new Runnable() {
				public void run() {
					AndroidUiElement ele = checkUiElement(uielement);
					// Not cancelable, so only showDialog with show false or releaseActivity
					// dismisses it.
					AlertDialog alert = new AlertDialog.Builder(activity).setCancelable(false).setView(ele.getView()).create();
					alert.show();
					dialog = new WeakReference<AlertDialog>(alert);
					dialogPending = false;
				}
			});
		} else {
			// A hide request with no live dialog is ignored; clear() lets the next show pass the
			// check.
			if (dialog != null && dialog.get() != null) {
				activity.runOnUiThread(new Runnable() {
					public void run() {
						AlertDialog alert = dialog.get();
						alert.dismiss();
						dialog.clear();
					}
				});
			}
		}
	}

	@Override
	protected MobiTableTemplate createTableTemplate(LuaString[] headers, int[] colSpecs, String style) {
		return new AndroidTable.AndroidTableTemplate(headers, colSpecs, style);
	}

	/**
	 * Runs r on the main thread and returns its result, calling it directly when already there.
	 * Otherwise out[0] holds the result, out[1] any Throwable, which is rethrown to the caller,
	 * and out[2] a done flag.
	 */
	public static Object callOnUiThread(final CallbackWithResult r, final Object[] args) throws Throwable {

		final Activity activity = AndroidUiLib.wrActivity.get();
		Object result;
		if (Looper.getMainLooper() == Looper.myLooper()) {
			result = r.callForResult(args);
		} else {
			final Object[] out = new Object[3];
			// The caller holds the lock while posting, so the runnable cannot notify until wait()
			// releases it, and the notify cannot be missed.
			synchronized (out) {
				activity.runOnUiThread(new Runnable() {
					public void run() {
						synchronized (out) {
							try {
								out[0] = r.callForResult(args);
							} catch (Throwable t) {
								out[1] = t;
							}
							out[2] = Boolean.TRUE;
							out.notify();
						}
					}
				});
				try {
					// The loop repeats wait() after a wakeup until the runnable has finished. If
					// the wait is interrupted, result falls back to whatever out[0] holds.
					do {
						out.wait();
					} while (out[2] == null);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				result = out[0];
				if (out[1] != null)
					throw (Throwable) out[1];
			}
		}
		return result;
	}

	@Override
	protected void runQueuedSysPropertyChangesOnUiThread(final QueuedSysPropertyChanges list) {
		Activity activity = wrActivity.get();

		// The queued changes are a Runnable applied on the UI thread.
		activity.runOnUiThread(list);
	}

	public static AndroidUiLib getInstance() {
		return instance;
	}

	/**
	 * Compares by identity against each cached bundle's main element; null when none matches.
	 */
	private String findBundle(AndroidUiElement element) {
		String name = null;
		Enumeration<UiBundle> enume = bundles.elements();
		while (enume.hasMoreElements()) {
			AndroidUiBundle bundle = (AndroidUiBundle) enume.nextElement();
			if (element == bundle.mainElement) {
				name = bundle.bundleName;
				break;
			}
		}
		return name;
	}

	@Override
	protected Object createBitmap(ByteSegment bytes) {
		// Decodes m_length bytes from m_offset; BitmapFactory returns null for data it cannot
		// decode.
		return BitmapFactory.decodeByteArray(bytes.m_bytes, bytes.m_offset, bytes.m_length);
	}

	/**
	 * The player takes the handler and asks it for the intent, a LuaActivity gets the intent
	 * directly; for any other activity the callback is stored but no picker starts.
	 */
	@Override
	protected void getContactDetails(LuaFunction cb) {
		abCallback = cb;
		AndroidLuaJPlayer.ActivityResultHandler handler = instance;
		int code = PICK_CONTACT;
		Activity activity = wrActivity.get();
		if(activity instanceof AndroidLuaJPlayer)
			((AndroidLuaJPlayer) activity).startActivityForResult(code, handler);
		else if(activity instanceof LuaActivity)
			((LuaActivity) activity).startActivityForResult(handler.getTargetIntent(), code);
	}

	@Override
	public Intent getTargetIntent() {
		// ACTION_PICK on the contacts URI makes the picker return the chosen contact's URI as the
		// result data.
		return new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
	}

	@Override
	public void onActivityResult(int resultCode, Intent data) {
		String phoneNumber = null, name = null, emailAddress = null;
		Activity activity = wrActivity.get();

		// Any other result code leaves the callback uncalled.
		if (resultCode == Activity.RESULT_OK) {
			Uri contactData = data.getData();
			Cursor c = activity.managedQuery(contactData, null, null, null, null);
			if (c.moveToFirst()) {
				name = c.getString(c.getColumnIndex(Contacts.DISPLAY_NAME));
			}

			// HAS_PHONE_NUMBER is "1" for a contact with a number, mapped to "true" so
			// parseBoolean accepts it.
			String hasPhone = c.getString(c.getColumnIndex(Contacts.HAS_PHONE_NUMBER));
			hasPhone = hasPhone.equalsIgnoreCase("1") ? "true" : "false";
			String contactId = c.getString(c.getColumnIndex(Contacts._ID));

			if (Boolean.parseBoolean(hasPhone)) {
				// Only the first phone row is used, as with the first email row below.
				Cursor phones = activity.getContentResolver().query(Phone.CONTENT_URI, null, Phone.CONTACT_ID + " = ?", new String[] { contactId }, null);
				if (phones.moveToNext()) {
					phoneNumber = phones.getString(phones.getColumnIndex(Phone.NUMBER));
				}
				phones.close();
			}

			Cursor emails = activity.getContentResolver().query(CommonDataKinds.Email.CONTENT_URI, null, CommonDataKinds.Email.CONTACT_ID + " = ?", new String[] { contactId },
					null);
			if (emails.moveToNext()) {
				emailAddress = emails.getString(emails.getColumnIndex(CommonDataKinds.Email.DATA));
			}
			emails.close();
			// Fields that were not found are passed as null.
			onContactPick(abCallback, name, phoneNumber, emailAddress);
		}
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Unknown request codes are ignored.
		switch (requestCode) {
			case PICK_CONTACT:
				onActivityResult(resultCode, data);
				break;
		}
	}
}
