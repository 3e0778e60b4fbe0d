/*
 * Builds and tears down a Lua runtime for the Android app. A Handler created in onCreate takes
 * START_CSI with the launching Activity and STOP_CSI, with hasCsiStarted making each act at most
 * once per state. startCsi fills a fresh globals table with standard and platform libraries, wraps
 * the platform services in a Sys around one AndroidSchedule, starts that schedule on its own
 * thread and posts launchMain, which queues the init and main scripts onto it. Lua code calls back
 * through getClassBinding and invokemethod_in_lua, and static helpers convert between Bundles and
 * Lua tables.
 */
package com.symerex.client.app.android;

import android.accounts.AccountManager;
import android.accounts.AccountManagerFuture;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.view.Display;
import android.view.WindowManager;

import com.symerex.client.android.AndroidReceiver;
import com.symerex.client.android.AndroidScreen;
import com.symerex.client.luaj.AbstractPlatformUtils;
import com.symerex.client.luaj.DynamicLibRegistry;
import com.symerex.client.luaj.LuaJApp;
import com.symerex.client.luaj.SysBinding;
import com.symerex.client.luaj.android.AndroidDLRegistry;
import com.symerex.client.luaj.android.AndroidMobiDrm;
import com.symerex.client.luaj.android.AndroidOsLib;
import com.symerex.client.luaj.android.AndroidPlatform;
import com.symerex.client.sys.Callback;
import com.symerex.client.sys.Log;
import com.symerex.client.sys.Sys;
import com.symerex.client.sys.cache.AndroidCache;
import com.symerex.client.sys.device.AccountHandler;
import com.symerex.client.sys.device.AndroidDevice;
import com.symerex.client.sys.event.AndroidEvent;
import com.symerex.client.sys.lbs.AndroidCalendar;
import com.symerex.client.sys.lbs.AndroidLocation;
import com.symerex.client.sys.media.AndroidMediaPlayerManager;
import com.symerex.client.sys.net.AndroidHttpClientNet;
import com.symerex.client.sys.paint.BaseScreen;
import com.symerex.client.sys.paint.android.AndroidPaint;
import com.symerex.client.sys.task.AndroidSchedule;
import com.symerex.client.sys.task.BasicSchedule;
import com.symerex.client.sys.util.AndroidUtil;
import com.symerex.client.sys.util.RingLog;
import com.symerex.client.ui.android.AndroidPlatformUtils;
import com.symerex.client.ui.android.AndroidUiLib;

import java.lang.reflect.Field;
import java.util.Iterator;
import java.util.Set;

import org.luaj.vm2.LuaFunction;
import org.luaj.vm2.LuaString;
import org.luaj.vm2.LuaTable;
import org.luaj.vm2.LuaThread;
import org.luaj.vm2.LuaValue;
import org.luaj.vm2.Varargs;
import org.luaj.vm2.compiler.LuaC;
import org.luaj.vm2.lib.BaseLib;
import org.luaj.vm2.lib.CoroutineLib;
import org.luaj.vm2.lib.MathLib;
import org.luaj.vm2.lib.PackageLib;
import org.luaj.vm2.lib.StringLib;
import org.luaj.vm2.lib.TableLib;
import org.luaj.vm2.lib.VarArgFunction;

public abstract class MobiCsiApplication extends Application implements BasicSchedule.MainThreadHooks, Callback, AccountHandler {
	/**
	 * Set by the constructor, so it holds the most recently constructed application object.
	 */
	static MobiCsiApplication instance;
	static String applicationPackage;
	public static final int START_CSI = 1024;
	public static final int STOP_CSI = START_CSI + 1;
	public Handler handler;
	/**
	 * Changed only inside the handler, after startCsi returns or shutdown runs; if startCsi
	 * throws, the flag stays false.
	 */
	protected boolean hasCsiStarted;
	public LuaTable _G;
	public Sys sys;
	public AndroidUiLib uilib;
	public AndroidOsLib oslib;

	public static final int OP_NAVIGATE = 1;

	public static final int STACK_SIZE = 512 * 1024;

	public static final String EXIT_APP = "com.symerex.app.exit";

	public boolean hasCsiStarted() {
		return hasCsiStarted;
	}

	public MobiCsiApplication() {
		instance = this;
	}

	@Override
	public void onCreate() {
		super.onCreate();

		// A Handler built with no Looper binds to the thread running onCreate, which is the main
		// thread, so both messages are handled there.
		handler = new Handler(){

			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case START_CSI :
					Activity start = (Activity)msg.obj;
					if (!hasCsiStarted) {
						startCsi(start);
						hasCsiStarted = true;
					}
					break;
				case STOP_CSI:
					if (hasCsiStarted) {
						shutdown();
						hasCsiStarted = false;
					}
					break;
				}
			}
		};
	}

	public void startCsi(Activity start) {
		applicationPackage = getPackageName();

		_G = new LuaTable();
		// Makes _G the table returned by LuaThread.getGlobals, which the print override reads on
		// every call.
		LuaThread.setGlobals(_G);
		_G.load(new BaseLib());
		_G.load(new PackageLib());
		_G.load(new MathLib());
		_G.load(new TableLib());
		_G.load(new StringLib());
		_G.load(new CoroutineLib());
		// Installs the LuaJ compiler so that require and loadstring can compile Lua source text.
		LuaC.install();

		final Log log = new RingLog(true);
		final AndroidSchedule schedule = new AndroidSchedule(log, this);

		oslib = new AndroidOsLib(this, schedule);
		_G.load(oslib);

		AndroidEvent event = new AndroidEvent(schedule);
		AndroidHttpClientNet net = new AndroidHttpClientNet(this, schedule, handler);
		AndroidDevice device = new AndroidDevice(this, event, handler, this);
		AndroidCache cache = new AndroidCache(this);
		AndroidUtil util = new AndroidUtil();
		AndroidPlatform luaPlatform = new AndroidPlatform(this);
		AndroidLocation location = new AndroidLocation(this, schedule, log);
		AndroidCalendar calendar = new AndroidCalendar(this, schedule, log);

		// Points the base library's resource finder at the Android platform, so script lookups by
		// require go through it.
		BaseLib.FINDER = luaPlatform;
		// Runs after BaseLib is loaded so that the native-logging print replaces the library's own
		// print.
		overrideLuaPrint(_G);

		AndroidPaint paint = new AndroidPaint(log, schedule);

		schedule.atExit(paint, null, null);

		// Create the top-level screen area surface.
		WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE); 
		Display disp = wm.getDefaultDisplay();
		int screenWidth = disp.getWidth(); 
		int screenHeight = disp.getHeight();
		AndroidScreen screenImpl = new AndroidScreen(this, paint, schedule, event);
		BaseScreen screen = new BaseScreen(1, paint, event, paint.fill(0, 0, 0, 32767, 32767), screenImpl);
		screenImpl.mobiSetBaseScreen(screen);
		// Sizes the base screen to the default display's pixel width and height taken just above.
		screen.setSize(screenWidth, screenHeight, false);

		AndroidMediaPlayerManager media = new AndroidMediaPlayerManager(log, this, handler, screenImpl, device);
		screen.setMedia(screenImpl);
		schedule.atExit(media, null, null);

		// Every service built above shares the same log and schedule, and SysBinding then exposes
		// this Sys to Lua through _G.
		sys = new Sys(log, paint, screen, schedule, event, net, media, device, cache, util, location, calendar);

		SysBinding.install(_G, sys);
		DynamicLibRegistry.install(new AndroidDLRegistry(this, sys));	// register dll loading binding.

		// The schedule runs on a dedicated thread in the caller's thread group, asking for a
		// STACK_SIZE (512 KiB) stack.
		Thread scheduleThread = new Thread(Thread.currentThread().getThreadGroup(),
				schedule,
				"Schedule",
				STACK_SIZE);
		scheduleThread.start();

		uilib = new AndroidUiLib(this, sys, screenImpl);
		_G.load(uilib);
		// The UI library is given the Activity that sent START_CSI.
		uilib.setActivity(start);

		AbstractPlatformUtils.install(_G, new AndroidPlatformUtils());

		AndroidMobiDrm drmlib = new AndroidMobiDrm(this,sys);
		_G.load(drmlib);

		// Scripts see the launch intent's payload as the global arg table.
		_G.set("arg", getStartupArgs(start.getIntent()));

        // Posting defers launchMain until the current message handling returns, so it runs after
        // startCsi and the receiver registration below.
        handler.post(new Runnable(){
        	public void run(){
        		launchMain(schedule);
        	}
        } );

        AndroidReceiver.regsiterReceivers(this);

	}


	/**
	 * Queues two loads onto the schedule, both with delay 0: an optional init script and a
	 * required main script. Each name comes from the string resource "init" or "script" when it
	 * exists, otherwise the literal "init" or "main".
	 */
	protected void launchMain(AndroidSchedule schedule) {
		Callback scriptLoader = new Callback() {
			void status(String msg) {
				android.util.Log.v("LuaPrint", msg);
			}
			public void call(Object[] args) {
				String script = (String) args[0];
				boolean required = ((Boolean) args[1]).booleanValue();
				try {
					// a script name ending in .lua is turned into a module name
					String module = script;
					// For example "main.lua" becomes the module name "main"; a name without the
					// suffix is passed to require unchanged.
					if (script.endsWith(".lua"))
						module = script.substring(0, script.length() - 4);

					LuaString mod = LuaString.valueOf(module);
					LuaValue require = _G.get("require");
					Varargs v = require.invoke(mod);
					// Only a required script is reported when require does not return true; the
					// message goes to the LuaPrint log tag.
					if (required && v.arg1() != LuaValue.TRUE)
						status("script '" + script + "' returned " + v);
				} catch (Throwable t) {
					// A failure in the optional init script is swallowed without logging.
					if (required)
						sys.log.log("script '" + script + "' threw ", t);
				}
			}
		};

		// getRvalue returns 0 when the resource is absent, so id > 0 means a resource name
		// overrides the default.
		int id = getRvalue(this, "string", "init");
		if (id > 0)
			schedule.queue(scriptLoader, new Object[] { getResources().getString(id), Boolean.FALSE }, 0);
		else {
			String script = "init";
			schedule.queue(scriptLoader, new Object[] { script, Boolean.FALSE }, 0);
		}

		id = getRvalue(this, "string", "script");
		if (id > 0)
			schedule.queue(scriptLoader, new Object[]{getResources().getString(id), Boolean.TRUE}, 0);
		else {
			String script = "main";
			schedule.queue(scriptLoader, new Object[] { script, Boolean.TRUE }, 0);
		}
	}

	/**
	 * arg[0] is always LuaJApp.SCRIPT; for an SMS launch, a push launch or a data URI, arg[1]
	 * carries the payload, and the latter two also set a numeric code at arg[-1]. Any other intent
	 * yields a table holding only arg[0].
	 */
	private LuaValue getStartupArgs(Intent startupIntent) {
		LuaTable arg = LuaValue.tableOf();
		arg.set(0, LuaValue.valueOf(LuaJApp.SCRIPT));

		// handle special cases
		String action = startupIntent.getAction();
		String startupUrl;

		// SMS launch
		if (action != null && action.equals("com.symerex.client.action.SMSLAUNCH")){
			Bundle extra = startupIntent.getExtras();
			String msg = extra.getString("message");
			arg.set(1, LuaValue.valueOf(msg));
		}else
			// push notification launch
			if (action != null && action.equals("com.symerex.client.action.PUSH_LAUNCH")){
				Bundle extra = startupIntent.getExtras();
				String header = extra.getString("header");
				String body = extra.getString("body");

				arg.set(-1, LuaValue.valueOf(38));

				LuaTable argTable = LuaValue.tableOf();
				argTable.set("header", LuaValue.valueOf(header));
				try {
					LuaString retBody = LuaString.valueOf(body);
					// The push body is Lua source compiled by loadstring and checked by
					// SysBinding.checkDataChunk.
					LuaFunction bodyChunk = (LuaFunction) SysBinding.checkDataChunk(_G.get("loadstring").invoke(retBody).arg1().checkfunction());
					// Running it with an empty environment means the body sees none of _G's
					// globals; its return value becomes arg[1].body.
					bodyChunk.setfenv(new LuaTable());
					argTable.set("body", bodyChunk.call());
				} catch (RuntimeException e) {
					sys.log.log("push launch body", e);
				}
				arg.set(1, argTable);
			}else{
				startupUrl = startupIntent.getDataString();
				if (startupUrl != null){
					arg.set(-1, LuaValue.valueOf(34));
					arg.set(1, LuaValue.valueOf(startupUrl));
				}
			}
		return arg;
	}

	/**
	 * Unregisters receivers, sends EXIT_APP synchronously through the local broadcast manager,
	 * runs the schedule's exit callbacks, then ends the process.
	 */
	public void shutdown() {
		AndroidReceiver.unRegisterReceivers(this);

		Intent intent = new Intent(EXIT_APP);
		LocalBroadcastManager.getInstance(this.getApplicationContext()).sendBroadcastSync(intent);

		if (sys != null && sys.schedule != null) {
			// handle callbacks that need to occur before shutdown
			sys.schedule.atExit(this, null, null);
			sys.schedule.shutdown();
		}

		// kill the process
		System.exit(0);
	}

	/**
	 * Invoked as a schedule exit callback; it drops uilib, _G, the SysBinding globals and sys.
	 */
	public final void call(Object[] params) {
		// handle post exit callbacks
		// clean up bindings and global references
		uilib = null;
		_G = null;
		SysBinding.globals = null;
		sys = null;
	}

	// Override Lua's print functions to go to native logging.
	private void overrideLuaPrint(LuaValue global) {
		// Joins tostring of each argument with tabs and logs one line; for example print(1, nil)
		// logs "1\tnil" under LuaPrint.
		global.set("print", new VarArgFunction() {
			final static String TAG = "LuaPrint";
			public Varargs invoke(Varargs args) {
				StringBuilder printBuffer = new StringBuilder();
				LuaValue tostring = LuaThread.getGlobals().get("tostring");
				for (int i=1, n=args.narg(); i<=n; i++) {
					if (i>1) printBuffer.append('\t');
					LuaString s = tostring.call(args.arg(i)).strvalue();
					printBuffer.append(s.tojstring());
				}
				android.util.Log.v(TAG, printBuffer.toString());
				return LuaValue.NONE;
			}
		});
	}

	private static LuaValue classDef;

	/**
	 * Builds the method table once and returns the cached table on later calls.
	 */
	public static LuaValue getClassBinding() {
		if (classDef != null)
			return classDef;

		LuaTable methods = new LuaTable();

		methods.set("navigate", new AppMethodBinding(OP_NAVIGATE, "navigate"));

		classDef = methods;

		return methods;
	}

	static class AppMethodBinding extends VarArgFunction {
		AppMethodBinding(int op, String name) {
			this.opcode = op;
			this.name = name;
		}

		public Varargs invoke(Varargs args) {
			// The first argument must be a table whose __native field holds this application as
			// userdata.
			MobiCsiApplication app = (MobiCsiApplication) args.checktable(1).get("__native").checkuserdata(MobiCsiApplication.class);
			switch (opcode) {
			case OP_NAVIGATE :
				Intent navIntent = app.getNavigationIntent(args.checktable(2));
				// An Activity started from an Application context needs FLAG_ACTIVITY_NEW_TASK.
				navIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				app.startActivity(navIntent);
				return LuaValue.NIL;
			}
			// An unknown opcode returns no values.
			return LuaValue.NONE;
		}

	}

	/* create a navigation intent from a Lua table */
	public Intent getNavigationIntent(LuaTable t) {
		// An Intent obtained from the table is reused with its action forced to ACTION_VIEW;
		// otherwise a new VIEW intent is made.
		Intent intent = (Intent) t.touserdata(Intent.class);
		if (intent == null)
			intent = new Intent(Intent.ACTION_VIEW);
		else
			intent.setAction(Intent.ACTION_VIEW);

		// A non-nil url field becomes the intent's data URI.
		LuaValue url = t.get("url");
		if (! url.isnil())
			intent.setData(Uri.parse(url.tojstring()));

		return intent;
	}

	/*
	 *  bundleName : full name of bundle
	 */
	public Intent getNavigationIntent(String bundleName){
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(bundleName));
		return intent;

	}

	/*
	 * get resource value from package
	 * type : R.<type>
	 * name : R.<type>.<name>
	 */
	public static int getRvalue(Context ctx, String type, String name){
		// Resolves the app's generated R class by reflection; for type "string" and name "init" it
		// reads the static field init of <package>.R$string. Any failure prints a stack trace and
		// returns 0.
		String rname = ctx.getPackageName() + ".R$" + type;
		int i = 0;
		try{
			Class<?> rclass = Class.forName(rname);
			Field field = rclass.getField(name);
			i = field.getInt(null);
		}catch(Exception e){
			e.printStackTrace();
		}
		return i;
	}
	/** Convert Lua table to bundle
	 */
	public static Bundle tableToBundle(LuaTable t){
		// Returns null for a null or nil table; each value is tested as string, then boolean, then
		// number, and values of other types are dropped.
		Bundle b = null;

		if( t == null || t.isnil())
			return b;

		b = new Bundle();

		LuaValue[] keys = t.keys();
		for (LuaValue k : keys){
			LuaValue v = t.get(k);

			if(v.isstring())
				b.putString(k.checkjstring(), v.checkjstring());
			else if (v.isboolean())
				b.putBoolean(k.checkjstring(), v.checkboolean());
			else if (v.isnumber())
				b.putDouble(k.checkjstring(), v.checkdouble());
		}
		return b;


	}
	/** Convert bundle to Lua table
	 */
	public static LuaValue bundleToTable(Bundle b) {
		// Returns NIL for a null bundle. Integers stay integers, other Numbers become doubles and
		// Strings are copied; any other non-null value, booleans included, is printed to stdout
		// and skipped.
		if (b == null)
			return LuaValue.NIL;

		Set<String> keys = b.keySet();
		Iterator<String> key = keys.iterator();
		LuaTable table = new LuaTable(0,keys.size());

		while (key.hasNext()) {
			String k = key.next();
			Object v = b.get(k);
			if (v instanceof String)
				table.set(k, (String) v);
			else if (v instanceof Integer)
				table.set(k, ((Integer) v).intValue());
			else if (v instanceof Number)
				table.set(k, ((Number) v).doubleValue());
			else if (v != null)
				System.out.println("Unknown type in Bundle: " + v.getClass().toString());
		}
		return table;
	}

	public boolean isMainThread() {
		return Thread.currentThread() == getMainLooper().getThread();
	}

	public void runOnMainThread(Runnable r) {
		// Always posts, so r runs later even when the caller is already on the main thread.
		handler.post(r);
	}

	public void invokemethod_in_lua(final String funcname, final LuaValue self, final Varargs vargs) {
		// Looks up funcname on self and does nothing if self is null or the field is nil.
		if (self != null) {
			LuaValue f = self.get(funcname);
			if (!f.isnil())
				invokemethod_in_lua((LuaFunction) f, self, vargs);
		}
	}

	public void invokemethod_in_lua(final LuaFunction lfunc, final LuaValue self, final Varargs vargs) {
		// The call runs on the schedule thread, with self prepended to vargs when present; errors
		// are logged, not thrown to the caller.
		sys.schedule.queue(new Callback(){
			public void call(Object[] params) {
				try {
					if (self != null) {
						lfunc.invoke(LuaValue.varargsOf(self, vargs));
					} else if (vargs != null) {
						lfunc.invoke(vargs);
					} else {
						lfunc.invoke();
					}
				} catch (Throwable t) {
					sys.log.log("invokemethod_in_lua", t);
				}
			}
		}, null);
	}

	/** Add an account to the device
	 * 
	 */
	public void onAddAccount() {
		AccountManager am = AccountManager.get(this);
		// Starts adding a "com.google" account using the UI library's current Activity.
		final AccountManagerFuture<Bundle> actManagerFut  = am.addAccount("com.google", null, null, null, uilib.getActivity(), null, null);                            

		// getResult blocks until the account flow finishes, so the result is waited for on a
		// separate thread.
		new Thread(new Runnable() {
			public void run() {
				try {
					String actName = actManagerFut.getResult().getString(AccountManager.KEY_ACCOUNT_NAME);

					// A returned account name reports success with accountAdded(null), and any
					// exception reports "GOOGLE_ACCOUNT_MISSING"; a null name reports nothing.
					if(actName != null){
						((AndroidDevice)sys.device).accountAdded(null);
					}
				}catch(Exception e) {
					((AndroidDevice)sys.device).accountAdded("GOOGLE_ACCOUNT_MISSING");
				}

			}

		}).start();
	}

}
