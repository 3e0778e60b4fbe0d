/*
 * Hosts a Lua script app inside an Android activity. onCreate shows a splash view, starts the
 * scheduler thread, and builds the event, orientation, device, location, calendar and os-library
 * objects. The splash view's first draw posts finishStartup to the main thread. finishStartup
 * builds the paint, screen, media, network and Sys objects, fills the Lua globals, runs the script
 * and swaps the content view to the screen. From then on, lifecycle callbacks and new intents
 * become events posted through the shared AndroidEvent, and key presses go there too while the
 * screen is shown. Activity results are routed through a table of handlers keyed by request code.
 */
package com.symerex.client.luaj.android;

import android.accounts.AccountManager;
import android.accounts.AccountManagerFuture;
import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.os.Handler;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;

import com.symerex.client.android.AndroidReceiver;
import com.symerex.client.android.AndroidScreen;
import com.symerex.client.luaj.AbstractPlatformUtils;
import com.symerex.client.luaj.DynamicLibRegistry;
import com.symerex.client.luaj.LuaJApp;
import com.symerex.client.luaj.SysBinding;
import com.symerex.client.sys.Callback;
import com.symerex.client.sys.Log;
import com.symerex.client.sys.Net;
import com.symerex.client.sys.Paint;
import com.symerex.client.sys.Sys;
import com.symerex.client.sys.cache.AndroidCache;
import com.symerex.client.sys.device.AccountHandler;
import com.symerex.client.sys.device.AndroidDevice;
import com.symerex.client.sys.event.AndroidEvent;
import com.symerex.client.sys.event.AndroidOrientationEventListener;
import com.symerex.client.sys.lbs.AndroidCalendar;
import com.symerex.client.sys.lbs.AndroidLocation;
import com.symerex.client.sys.media.AndroidMediaPlayerManager;
import com.symerex.client.sys.net.AndroidHttpClientNet;
import com.symerex.client.sys.paint.BaseScreen;
import com.symerex.client.sys.paint.SplashHandler;
import com.symerex.client.sys.paint.android.AndroidPaint;
import com.symerex.client.sys.task.AndroidSchedule;
import com.symerex.client.sys.task.BasicSchedule;
import com.symerex.client.sys.util.AndroidUtil;
import com.symerex.client.sys.util.RingLog;
import com.symerex.client.ui.android.AndroidPlatformUtils;
import com.symerex.client.ui.android.AndroidUiBundle;
import com.symerex.client.ui.android.AndroidUiLib;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.Hashtable;
import java.util.Vector;

import org.luaj.vm2.LuaFunction;
import org.luaj.vm2.LuaString;
import org.luaj.vm2.LuaTable;
import org.luaj.vm2.LuaThread;
import org.luaj.vm2.LuaValue;
import org.luaj.vm2.Varargs;
import org.luaj.vm2.compiler.LuaC;
import org.luaj.vm2.lib.BaseLib;
import org.luaj.vm2.lib.VarArgFunction;
import org.luaj.vm2.lib.jse.LuajavaLib;

public class AndroidLuaJPlayer extends Activity implements Callback, BasicSchedule.MainThreadHooks, AccountHandler
{
    /**
     * Stack size in bytes (512 KiB) for the scheduler thread that onCreate creates.
     */
    public static final int STACK_SIZE = 512 * 1024;

    public static final String SMS_LAUNCH_INTENT = "com.symerex.client.action.SMSLAUNCH";
    public static final String EXIT_APP = "com.symerex.app.exit";
    /**
     * Maps request codes to handlers registered by startActivityForResult(int,
     * ActivityResultHandler), and onActivityResult checks it first; registering the same code
     * again replaces the earlier handler.
     */
    private Hashtable<Integer, ActivityResultHandler> resultHandlerTable = new Hashtable<Integer, ActivityResultHandler>();

    /**
     * The last configuration seen. onConfigurationChanged diffs each new one against it to detect
     * an orientation change, then stores the new one in its place.
     */
    Configuration config = null;
    AndroidScreen screenImpl;
    BaseScreen screen;
    AndroidEvent event;
    AndroidOrientationEventListener orient;
    AndroidUiLib uilib;
    AndroidLocation location;
    AndroidCalendar calendar;
    AndroidOsLib oslib;
    AndroidMobiDrm drmlib;
    AndroidMDADrm mdalib;
    AndroidDevice device;
    AndroidSchedule schedule;
    /**
     * Shared log handed to the scheduler, location, calendar, paint and media objects, and used to
     * record failures while reading intent extras.
     */
    final Log log = new RingLog(true);
    /**
     * Handler on the main looper, created in onCreate; the startup post and runOnMainThread both
     * queue work through it.
     */
    Handler handler;
    /**
     * Set true when the splash view's first draw posts finishStartup, so startup is posted only
     * once; onNewIntent reads it to decide between storing an intent and posting an event.
     */
    boolean started = false;
    /**
     * True when onResume found the keyguard active and skipped the foreground work;
     * onWindowFocusChanged does that work on the next focus gain and clears the flag.
     */
    boolean bLockScreen=false;
    /**
     * Result of the last orient.register() call, passed back to unRegister in onPause.
     */
    boolean bOrientationRegistered = false;
    Display display;
    /**
     * Static so other classes can reach the settings; each onCreate replaces it with a new
     * instance.
     */
    public static AppSettings SETTINGS = null;
    
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // Window features must be requested before any content is set, so this runs before both
        // setContentView calls.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);

        SETTINGS = new AppSettings(this);

        getWindow().setFormat(PixelFormat.TRANSPARENT);

        display = getWindowManager().getDefaultDisplay();

        // A copy of the resources' configuration, which serves as the baseline for the first diff
        // in onConfigurationChanged.
        config = new Configuration(getResources().getConfiguration());
        // The splash view is shown first; its first draw supplies the measured size for startup,
        // and finishStartup replaces it with the screen view.
        setContentView(new StartupView(this));
        handler = new Handler(getMainLooper());

        schedule = new AndroidSchedule(log, this);

        // The scheduler runs on its own thread with the larger stack, started before the event and
        // other objects that take it are built.
        Thread t = new Thread(
            Thread.currentThread().getThreadGroup(),
            schedule,
            "Schedule", 
            STACK_SIZE);
        t.start();
        // Registers this activity with the scheduler's atExit; its call method finishes the
        // activity.
        schedule.atExit(this, null, null);

        event = new AndroidEvent(schedule);
        orient = new AndroidOrientationEventListener(event, this);

        device = new AndroidDevice(getApplicationContext(), event, handler, this);
        location = new AndroidLocation(this, schedule, log);
        calendar = new AndroidCalendar(this, schedule, log);

        oslib = new AndroidOsLib(this, schedule);
    }

    /**
     * Returns a list op holding the fill first and then, when a splash exists, the splash image
     * translated so that it is centred. For example, a 200x100 splash on a 480x800 screen is
     * offset to (140, 350); odd margins round down through integer division. A null splash yields
     * the fill alone.
     */
    static Paint.PaintOp createSplashRoot(AndroidPaint paint, Bitmap splash, int screenwidth, int screenheight) {
        Vector<Paint.PaintOp> pops = new Vector<Paint.PaintOp>();
        pops.addElement(paint.fill(0, 0, 0, 32767, 32767));
        if (splash != null)
            pops.addElement(paint.translate(paint.image(splash), (screenwidth - splash.getWidth()) / 2, (screenheight - splash.getHeight()) / 2));
        return paint.list(pops);
    }

    /**
     * Runs once on the main thread, posted from the splash view's first draw with the measured
     * width and height as the screen size. Sys must exist before the dynamic lib registry and the
     * Lua app are set up. The print override, the arg table and the ui and drm libraries must be
     * in the globals before app.main runs the script. Only after that does the content view switch
     * from the splash view to the screen.
     */
    protected void finishStartup(Bitmap splash, int screenwidth, int screenheight) {
        AndroidPaint paint = new AndroidPaint(log, schedule);

        SplashHandler splashHandler = new SplashHandler(paint, splash, screenwidth, screenheight);
        // A SplashHandler becomes the event handler, and its paint op becomes the initial root of
        // the BaseScreen built below.
        event.setHandler(splashHandler);
        Paint.PaintOp splashRoot = splashHandler.paintop;

        schedule.atExit(paint, null, null);

        screenImpl = new AndroidScreen(this, paint, schedule, event);
        screen = new BaseScreen(1, paint, event, splashRoot, screenImpl);
        // The two screen objects reference each other: BaseScreen wraps screenImpl, and screenImpl
        // is given the BaseScreen back.
        screenImpl.mobiSetBaseScreen(screen);
        screen.setSize(screenwidth, screenheight, false);
        AndroidMediaPlayerManager media = new AndroidMediaPlayerManager(log, this, handler, screenImpl, device);
        screen.setMedia(screenImpl);
        schedule.atExit(media, null, null);
        
        Net n = new AndroidHttpClientNet(this, schedule, handler);
        Sys sys = new Sys(log, paint, screen, schedule, event, n, media, device, new AndroidCache(this), new AndroidUtil(), location, calendar);
        
        // Installs the registry that passes this activity and sys to each DynamicLib it registers.
        DynamicLibRegistry.install(new AndroidDLRegistry(this, sys));
        
        BaseLib.FINDER = new AndroidPlatform(getApplicationContext());
        LuaJApp app = new LuaJApp();

        final LuaValue g = app._G;
        g.load(oslib);
        // Replaces Lua print so its output goes to the Android log at verbose level under the
        // LuaPrint tag. Each argument passes through the global tostring, looked up on every call
        // so a script's redefinition is used, and arguments are joined by single spaces; for
        // example print(1, nil) logs "1 nil".
        g.set("print", new VarArgFunction() {
            static final String TAG = "LuaPrint";
            public Varargs invoke(Varargs args) {
        
                StringBuilder printBuffer = new StringBuilder();
                LuaValue tostring = LuaThread.getGlobals().get("tostring");
                for (int i = 1, n = args.narg(); i <= n; i++) {
                    if (i > 1)
                        printBuffer.append(' ');
                    LuaString s = tostring.call(args.arg(i)).strvalue();
                    printBuffer.append(s.tojstring());
                }
        
                android.util.Log.v(TAG, printBuffer.toString());
        
                return NONE;
            }
        });
        
        app.setup(sys);
        app._G.load(new LuajavaLib());
        // Installs the Lua compiler, so source text can be compiled at run time; the loadstring
        // call on the push body below depends on it.
        LuaC.install();

        // An environment value named script, when set, replaces the default script name that is
        // stored in arg[0].
        String arg = oslib.getenv("script");
        if (null != arg) {
            LuaJApp.SCRIPT = arg;
        }

        // Layout of the arg table: arg[0] is the script name, arg[1] holds the launch data, and
        // arg[-1] is an event code set only for push and URL launches. An SMS launch sets arg[1]
        // to the message and leaves arg[-1] unset.
        LuaTable argTable = LuaValue.tableOf();
        argTable.set(0, LuaValue.valueOf(LuaJApp.SCRIPT));

        Intent startIntent = getIntent();
        String action = startIntent.getAction();
        if (action != null && action.equals(SMS_LAUNCH_INTENT)) {
            Bundle extra = startIntent.getExtras();
            argTable.set(1, LuaValue.valueOf(extra.getString("message")));
        } else if (action != null && action.equals("com.symerex.client.action.PUSH_LAUNCH")) {
            Bundle extra = startIntent.getExtras();
            String header = extra.getString("header");
            String body = extra.getString("body");
            // 38: push received
            argTable.set(-1, LuaValue.valueOf(38));
            LuaTable retArg = LuaValue.tableOf();
            
            retArg.set("header", LuaValue.valueOf(header));
            // The push body is compiled with loadstring, checked by SysBinding.checkDataChunk and
            // run with an empty table as its environment, so global names inside it resolve to
            // that table. Its return value becomes arg[1].body. A RuntimeException from any of
            // these steps is printed, body stays unset, and header is still passed on.
            try {
                LuaString retBody = LuaString.valueOf(body);
                LuaFunction bodyChunk = (LuaFunction) SysBinding.checkDataChunk(g.get("loadstring").invoke(retBody).arg1().checkfunction());
                bodyChunk.setfenv(LuaValue.tableOf());
                retArg.set("body", bodyChunk.call());
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
            argTable.set(1, retArg);
        } else {
            // Any other launch passes the intent's data string, when there is one, as a URL.
            String dataUrl = getDataUrl(startIntent);
            if (null != dataUrl) {
                // 34: url received
                argTable.set(-1, LuaValue.valueOf(34));
                argTable.set(1, LuaValue.valueOf(dataUrl));
            }
        }

        g.set("arg", argTable);

        uilib = new AndroidUiLib(this,sys,screenImpl);

        app._G.load(uilib);
        AbstractPlatformUtils.install(g, new AndroidPlatformUtils());
        drmlib = new AndroidMobiDrm(this, sys);
        app._G.load(drmlib);
        // app.main starts the script; only after it returns is the screen made the content view
        // and given focus.
        app.main(sys);

        setContentView(screenImpl);
        screenImpl.requestFocus();
    }

    /**
     * Overridable hook that takes the URL from an intent; by default it is the intent's data
     * string, which may be null.
     */
    protected String getDataUrl(Intent intent) {
        return intent.getDataString();
    } 

    /**
     * Splash view shown while startup is pending. It decodes splash.png from the assets once; on
     * an IOException, splash stays null and only black is drawn.
     */
    public class StartupView extends View
    {
        Bitmap splash;

        public StartupView(Context context) {
            super(context);
            try {
                InputStream splash = getAssets().open("splash.png");
                if (splash != null) {
                    try {
                        this.splash = BitmapFactory.decodeStream(splash);
                    } finally {
                        splash.close();
                    }
                }
            } catch (IOException e) {
                // no splash
            }
        }

        /**
         * The measured width and height are both used to centre the splash and handed to
         * finishStartup as the screen size. Because handler.post queues on the main looper,
         * finishStartup runs after this draw returns, not inside it.
         */
        @Override
        protected void onDraw(Canvas canvas) {
            int w = getMeasuredWidth();
            int h = getMeasuredHeight();
            canvas.drawColor(Color.BLACK);
            if (splash != null)
                canvas.drawBitmap(splash, (w - splash.getWidth()) / 2, (h - splash.getHeight()) / 2, null);
            
            // Finish the startup once, after the first draw.
            if (!started) {
                started = true;
                final int _w = w;
                final int _h = h;
                handler.post(new Runnable() {
                	public void run() {
                        finishStartup(splash, _w, _h);
                	}});
            }
        }
    }

    /**
     * For the camera key, func stays false. When the screen view is shown, the key goes to the
     * event queue; otherwise it goes to the last loaded UI bundle, and with neither available
     * false is returned.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        boolean func = false;

        if (keyCode == KeyEvent.KEYCODE_CAMERA) {
            // Camera key is swallowed here.
        } else if ( screenImpl != null && screenImpl.isShown() ) {
            // 1: key down
            func = this.event.postKeyEvent(1, keyCode, event, 1);
        } else if ( uilib != null && uilib.lastBundleLoaded != null ) {
    	    // Requires lastBundleLoaded to be a key in uilib.bundles whose value is an
    	    // AndroidUiBundle.
    	    func = ((AndroidUiBundle) uilib.bundles.get(uilib.lastBundleLoaded)).onKeyDown(keyCode, event);
        }
        
        return func;
    }

    /**
     * Mirrors onKeyDown, using the key-up event code and the bundle's onKeyUp.
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        
	    boolean func = false;
		
        if (keyCode == KeyEvent.KEYCODE_CAMERA) {
            // Camera key is swallowed here.
        } else if ( screenImpl != null && screenImpl.isShown() ) {
        	// 2: key up
        	func = this.event.postKeyEvent(2, keyCode, event, 1);
        } else if ( uilib != null && uilib.lastBundleLoaded != null ) {
    	    func = ((AndroidUiBundle) uilib.bundles.get(uilib.lastBundleLoaded)).onKeyUp(keyCode, event);
        }
        
        return func;
    }


    /**
     * The background event is posted before the receivers and the orientation listener are
     * released. They are registered again in onResume or, after a resume under the keyguard, in
     * onWindowFocusChanged.
     */
    @Override
    protected void onPause()
    {
        if (event != null)
            // 32: app goes to background
            event.postAppEvent(32, null, schedule.apptime());

        AndroidReceiver.unRegisterReceivers(this);
        if(null != orient) {
            orient.unRegister(bOrientationRegistered);
        }
        
        super.onPause();
    }

    /**
     * Nothing beyond the super call happens until uilib exists, that is after finishStartup.
     * config is replaced only in that branch, so changes made while locked or before startup are
     * diffed later against the older baseline. Orientation is read as a bit test:
     * ORIENTATION_LANDSCAPE (2) & ORIENTATION_PORTRAIT (1) is 0, which gives landscape.
     */
    @Override  
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);      
        
        // Don't report the orientation event if the device is not awake
        KeyguardManager mKeyguardManager = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);
        boolean restricted = mKeyguardManager.inKeyguardRestrictedInputMode();
        // A value of 0 or more means a specific orientation was requested, since
        // SCREEN_ORIENTATION_UNSPECIFIED is -1.
        if( restricted && getRequestedOrientation()>=0 ){
            // locked with a requested orientation: ignored
        } else {
            if (null != uilib) {
                if (null != uilib.lastBundleLoaded) {
		    // this is a 'Bundle' based device
		    // we need to re-apply the screen Size
                    screen.setSize(display.getWidth(), display.getHeight(), false);
                }

                int flags = config.diff(newConfig);
                if( (flags & ActivityInfo.CONFIG_ORIENTATION)==ActivityInfo.CONFIG_ORIENTATION) {
                    event.postOrientationEvent((newConfig.orientation & Configuration.ORIENTATION_PORTRAIT)==Configuration.ORIENTATION_PORTRAIT ? "portrait" : "landscape", System.currentTimeMillis());
                    // The bundle is reloaded with the full diff flags, not only the orientation
                    // bit.
                    uilib.reloadBundle(flags);
                }

                config = new Configuration(newConfig);
            }
        }
    }  

    @Override
    protected void onResume()
    {
        super.onResume();

        KeyguardManager mKeyguardManager = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);
        boolean restricted = mKeyguardManager.inKeyguardRestrictedInputMode();
        
        // Records whether the keyguard was active, so onWindowFocusChanged can finish the
        // foreground work skipped here.
        bLockScreen = restricted;
        
        // Don't send the resume event if the device is not awake
        if( !restricted ){
        	schedule.notifyForeground();
            if (event != null) {
                // Tests the current activity intent, which onNewIntent replaces for push launches,
                // so the push event is posted on each resume while that intent is still current.
                if ( "com.symerex.client.action.PUSH_LAUNCH".equals(getIntent().getAction()) ) {
                    // 33: app comes to foreground, 38: push received
                    event.postAppEvent(33, null, schedule.apptime(), 38);
                    Bundle extra = null;
                    String header = null;
                    String body = null;
                    // A missing time extra reads as 0 through getLong. If reading fails, header,
                    // body and time keep whatever was read before the failure, and the push event
                    // is still posted.
                    Long time = 0L;
                    try {
                        extra = getIntent().getExtras();
                        header = extra.getString("header");
                        body = extra.getString("body");
                        time = extra.getLong("time");
                    } catch (Exception e) {
                        log.log("onResume, extra = " + extra + ", msg = " + body + ", time = " + time, e);
                    }
                    // The push uses the sender's time, passed through mapEventTime, rather than
                    // apptime.
                    event.postPushReceivedEvent(38, header, body, schedule.mapEventTime(time));
                } else
                    event.postAppEvent(33, null, schedule.apptime());            
            }
            
            AndroidReceiver.regsiterReceivers(this);
            if(null != orient) {
                bOrientationRegistered = orient.register();
            }
        }   
    }

    /**
     * Before startup has been posted, the intent only replaces the activity intent, so
     * finishStartup reads it as launch data. After that, an SMS intent posts code 38 with its
     * message and time, a push intent is stored for the next onResume, and any other intent with a
     * data URL posts code 34. Failures are logged rather than thrown.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        if (null != intent) {
            if (!started) {
                // No app started yet, so there is nothing to send an event to.
                setIntent(intent);
            } else {
                String action = intent.getAction();
                if (action != null && action.equals(SMS_LAUNCH_INTENT)) {
                    Bundle extra = null;
                    String msg = null;
                    Long time = 0L;
                    try {
                        extra = intent.getExtras();
                        msg = extra.getString("message");
                        time = extra.getLong("time");
                        event.postAppEvent(38, msg, schedule.mapEventTime(time.longValue()));
                    } catch (Exception e) {
                        log.log("onNewIntent, extra = " + extra + ", msg = " + msg + ", time = " + time, e);
                    }                   
                } else if (action != null && action.equals("com.symerex.client.action.PUSH_LAUNCH")) {
                    setIntent(intent);
                } else {
                    String url = null;
                    try {
                        url = getDataUrl(intent);
                        if (null != url) {
                            event.postAppEvent(34, url, schedule.apptime());
                        }
                    } catch (Exception e) {
                        log.log("onNewIntent, url = " + url, e);
                    }
                }
            }
        }
    }
    
    /**
     * Completes the foreground steps that onResume skipped under the keyguard; clearing
     * bLockScreen makes this run once per locked resume. There is no push check here, so only a
     * plain foreground event is posted.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        
        if (bLockScreen && hasFocus){
        	schedule.notifyForeground();
        	if (event != null)
        		event.postAppEvent(33, null, schedule.apptime());
        	
        	AndroidReceiver.regsiterReceivers(this);
        	
        	if(null != orient) {
        		bOrientationRegistered = orient.register();
        	}
        	bLockScreen = false;
        }
    }

    @Override
    protected void onDestroy() { 
        // release all dynamic receivers
        AndroidReceiver.unRegisterReceivers(this);
        // reset the requested orientation
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        super.onDestroy();
    }

    /**
     * Callback run through the scheduler's atExit registration from onCreate; its arguments are
     * ignored.
     */
    @Override
    public void call(Object[] o) {
        // stop the application
        finish();
    }

    @Override
    public boolean isMainThread() {
        // True only on the thread of the main looper, which is where runOnMainThread sends work.
        return (Thread.currentThread() == getMainLooper().getThread());
    }

    @Override
    public void runOnMainThread(Runnable r) {
        // Always queues r on the main looper, even when the caller is already on the main thread.
        handler.post(r);
    }

    /**
     * Handlers from the table take priority. Otherwise a singleton class is found by name through
     * reflection, its AUTH_ACTIVITY_CODE field is read, and a matching result is forwarded to its
     * authorizeCallback method. A ClassNotFoundException is ignored so the activity works without
     * that class; other reflection failures are printed.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        ActivityResultHandler handler = resultHandlerTable.get(requestCode);
        if(handler!=null){
            handler.onActivityResult(resultCode, data);
        } else{
            try {
				Object obj = Class.forName("com.symerex.lib.facebook.android.FacebookSingleton").getMethod("getInstance").invoke(null);
				int speRequestCode = 
				  Class.forName("com.symerex.lib.facebook.android.FacebookSingleton").getField("AUTH_ACTIVITY_CODE").getInt(obj);
				if(requestCode == speRequestCode){
					Method m = Class.forName
					("com.symerex.lib.facebook.android.FacebookSingleton").getMethod
					  ("authorizeCallback", int.class, int.class, Class.forName("android.content.Intent"));
					m.invoke(obj, requestCode, resultCode, data);
				}
			} catch (ClassNotFoundException e) {
			} catch (Exception e){
				e.printStackTrace();
			}				
        }
    }

    /**
     * Implemented by callers of startActivityForResult(int, ActivityResultHandler):
     * getTargetIntent supplies the intent to launch, and onActivityResult receives the result for
     * its code.
     */
    public interface ActivityResultHandler{
        
        public void onActivityResult(int resultCode, Intent data);
        
        public Intent getTargetIntent();
    }
    
    /**
     * Starts the system add-account flow for the given account type, passing this activity so the
     * flow can show its UI. The result is awaited on a new thread, because getResult blocks and
     * may not be called on the main thread. A returned account name reports success with null, and
     * any exception, including cancellation, reports the missing-account code. A null name reports
     * nothing.
     */
    @Override
    public void onAddAccount() {
        final AccountManager am = AccountManager.get(this);
        final AccountManagerFuture<Bundle> actManagerFut = am.addAccount
            ("com.google", null, null, null, this, null, null);
        (new Thread(new Runnable() {
            public void run() {
                try {
                    String actName = actManagerFut.getResult().getString(AccountManager.KEY_ACCOUNT_NAME);
                    if(actName!=null){
                        device.accountAdded(null);
                    }
                } catch (Exception e) {
                    log.log("addAccount", e);
                    device.accountAdded("GOOGLE_ACCOUNT_MISSING");
                }       
            }
        })).start();
    }
    
    /**
     * Records the handler before launching, so the result for code finds it; code must be
     * non-negative for Android to deliver a result.
     */
    public void startActivityForResult(int code, ActivityResultHandler handler){
        this.resultHandlerTable.put(Integer.valueOf(code), handler);        
        this.startActivityForResult(handler.getTargetIntent(), code);
    }
}
