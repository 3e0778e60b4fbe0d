/*
 * Runs a screen whose behaviour lives mostly in Lua. onCreate requires the Lua module named by
 * luaClassName and passes it the saved state, the extras and the intent URL. It then inflates a
 * layout and wraps the content view in an AndroidUiBundle, which is held through a weak reference.
 * Lifecycle callbacks record their progress as bit flags in one state int. Later callbacks read
 * those flags to decide whether to post app events, call Lua onBack, finish no-history activities
 * or message the application handler. openActivityOrFragment looks up a FragmentReplaceInfo and
 * either updates or commits a fragment through the IFragmentManager wrappers, or starts a new
 * activity flagged NAVIGATED.
 */
package com.symerex.client.app.android;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.symerex.client.sys.task.AndroidSchedule;
import com.symerex.client.ui.android.AndroidUiBundle;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

import org.luaj.vm2.LuaFunction;
import org.luaj.vm2.LuaTable;
import org.luaj.vm2.LuaValue;

/**
 * LuaActivity
 *
 * Extends normal Android activity functionality by pushing most
 * non-boilerplate Android UI code to Lua.
 *
 */
public abstract class LuaActivity extends FragmentActivity {

	private static final boolean DEBUG = true;

	/**
	 * These are the keys of the map built by onRetainCustomNonConfigurationInstance. The map
	 * survives a configuration change, and setContentView, onCreateOptionsMenu and
	 * retreiveSavedAppData read it back in the next instance.
	 */
	private static final String APP_DATA = "appData";
	private static final String BUNDLE = "bundle";

	/**
	 * Each flag is a distinct bit, so several can be set at once in state. For example, after
	 * onCreate, onStart and onResume, state is 0x001|0x002|0x004|0x010 = 0x017. INITIALIZED is the
	 * starting value and no callback clears it.
	 */
	private static final int INITIALIZED = 0x001;
	private static final int CREATED = 0x002;
	private static final int STARTED = 0x004;
	private static final int RESTARTED = 0x008;
	private static final int RESUMED = 0x010;
	private static final int PAUSED = 0x020;
	private static final int STOPPED = 0x040;
	private static final int DESTROYED = 0x080;
	/**
	 * NAVIGATED is set just before this activity starts another one, and onResume clears it. Until
	 * then, onPause, onResume and onDestroy use it to tell navigation apart from backgrounding or
	 * closing.
	 */
	private static final int NAVIGATED = 0x100;
	/**
	 * FINISHED is set by finish() and never cleared.
	 */
	private static final int FINISHED = 0x200;

	/**
	 * When luaClassName is null, onCreate requires no Lua module. When layoutName is null, the
	 * layout and the AndroidUiBundle are named by bundleName instead.
	 */
	protected final String luaClassName;
	protected final String layoutName;

	/**
	 * The flag checks below compare the masked bits with the flag itself, so each check looks at
	 * one bit only.
	 */
	private int state = INITIALIZED;
	boolean       hasFinished() 	{ return (state & FINISHED) == FINISHED; }
	boolean       hasNavigated() 	{ return (state & NAVIGATED) == NAVIGATED; }
	boolean       wasCreated() 		{ return (state & CREATED) == CREATED; }
	boolean       wasPaused() 		{ return (state & PAUSED) == PAUSED; }

	/**
	 * bundleName is the launching intent's data URI as a string, or null when there is none. It is
	 * the key into uilib.bundleMap for the Lua onLoaded, onBack and onChange handlers.
	 */
	protected String bundleName;
	/**
	 * wrBundle is rewritten on every setContentView(View) call. The key and menu handlers check
	 * get() for null before using it.
	 */
	protected WeakReference<AndroidUiBundle> wrBundle;
	/**
	 * mFragmentManager stays null until onCreate restores fragment state or openActivityOrFragment
	 * first needs it. After that, the same wrapper type is kept.
	 */
	protected IFragmentManager mFragmentManager;

	/**
	 * mFragmentInfoMap is keyed by URI path or bundle name. With no entries, the default
	 * getFragmentInfo returns null, and every openActivityOrFragment call starts an activity.
	 */
	protected Map<String, FragmentReplaceInfo> mFragmentInfoMap =
			new HashMap<String, FragmentReplaceInfo>();
	
	/**
	 * This constructor leaves both luaClassName and layoutName null.
	 */
	public LuaActivity() {
		this(null);
	}

	public LuaActivity(String layoutName) {
		this(null, layoutName);
	}

	public LuaActivity(String luaClassName, String layoutName) {
		this.luaClassName = luaClassName;
		this.layoutName = layoutName;
	}

	/**
	 * The platform wrapper is chosen when restored state has "android:fragments", or when the
	 * fragment class does not directly extend LuaFragmentCompat.
	 */
	private IFragmentManager getHoneycombFragmentManager() {
		return new LuaFragmentManager(this);
	}
	
	/**
	 * The support wrapper is chosen when restored state has the support fragments key, or when the
	 * fragment class directly extends LuaFragmentCompat.
	 */
	private IFragmentManager getFragmentManagerCompat() {
		return new LuaFragmentManagerCompat(this);
	}
	

	/**
	 * The same navigation code drives either fragment manager through this interface.
	 */
	protected interface IFragmentManager {
		public IFragmentTransaction beginTransaction();
		public IFragment findFragmentByTag(String tag);
		public void popBackStack(String name, int flags);
		public boolean popBackStackImmediate();
	}

	/**
	 * The builder-style methods return the transaction so calls can be chained. The int returned
	 * by commit is only logged by openActivityOrFragment.
	 */
	protected interface IFragmentTransaction {
		public IFragmentTransaction show(IFragment fragment);
		public IFragmentTransaction add(int containerViewId, IFragment fragment, String tag);
		public IFragmentTransaction replace(int containerViewId, IFragment fragment, String tag);
		public IFragmentTransaction addToBackStack(String name);
		public IFragmentTransaction setBreadCrumbShortTitle(String title);
		public IFragmentTransaction setBreadCrumbTitle(String title);
		public IFragmentTransaction setTransition(int transit);
		public int commit();
	}

	/**
	 * Fragments used for navigation are created by reflection and cast to this interface, so every
	 * registered fragment class must implement it.
	 */
	protected interface IFragment {
		public void setArguments(Bundle args);
		public void dismiss();
		public void setContentData(String data);
		public void show(IFragmentManager fm, String tag);
		public boolean isVisible();
		public String getTitle(String name);
	}

	/**
	 * FragmentReplaceInfo describes how a bundle is shown as a fragment in a container instead of
	 * as a new activity.
	 */
	public static class FragmentReplaceInfo {

		private Class<?> mFragmentClass;
		private String mFragmentTag;
		private int mContainerId;
		/**
		 * When mAddToBackStack is true, the new fragment is added rather than replaced and is
		 * pushed on the back stack by onBeforeCommitReplaceFragment. A fragment already found
		 * under the tag is then created again instead of being updated in place.
		 */
		private boolean mAddToBackStack;
		/**
		 * When mResetBackStack is true, the whole back stack is popped before the new fragment is
		 * committed.
		 */
		private boolean mResetBackStack;

		public FragmentReplaceInfo(Class<?> fragmentClass, String fragmentTag,
				int containerId, boolean addToBackStack, boolean resetBackStack) {
			mFragmentClass = fragmentClass;
			mFragmentTag = fragmentTag;
			mContainerId = containerId;
			mAddToBackStack = addToBackStack;
			mResetBackStack = resetBackStack;
		}

		public Class<?> getFragmentClass() {
			return mFragmentClass;
		}

		public String getFragmentTag() {
			return mFragmentTag;
		}

		public int getContainerId() {
			return mContainerId;
		}

		public boolean addToBackStack() {
			return mAddToBackStack;
		}

		public boolean isResetBackStack() {
			return mResetBackStack;
		}

		@Override
		public String toString() {
			StringBuffer buffer = new StringBuffer("fragmentClass=" + mFragmentClass);
			buffer.append(", fragmentTag=" + mFragmentTag);
			buffer.append(", containerId=" + mContainerId);
			buffer.append(", addToBackStack=" + mAddToBackStack);
			buffer.append(", isResetBackStack=" + mResetBackStack);
			return buffer.toString();
		}
	}


	/**
	 * Back only acts when the UI library allows back navigation; otherwise the key is consumed and
	 * nothing happens. When back is allowed, a popped fragment wins, and the activity finishes
	 * only when nothing was popped.
	 */
	@SuppressLint("NewApi")
	@Override
	public void onBackPressed() {
		MobiCsiApplication csiApp = (MobiCsiApplication) getApplication();
		if (csiApp != null && csiApp.uilib.backNavigationAllowed) {
		    if (mFragmentManager == null || !mFragmentManager.popBackStackImmediate()) {
    		    // No fragment to pop, so leave the activity
    		    finish();
    		}
		}
	}

	/**
	 * onNewIntent reacts only when the flags are zero or include FLAG_ACTIVITY_BROUGHT_TO_FRONT.
	 * For example, an intent carrying only FLAG_ACTIVITY_NEW_TASK is ignored. When it reacts, it
	 * takes bundleName from the new URI and reruns onBundleLoaded with the existing bundle.
	 */
	@Override
	protected void onNewIntent(Intent intent)
	{
		Log.d("LuaActivity", "onNewIntent called with intent = " + intent);
    	int temp_flags = intent.getFlags();
    	if( temp_flags == 0 || (temp_flags & Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT) != 0 )
    	{
    		Uri uri = intent.getData();
    		bundleName = ( uri != null ) ? uri.toString() : null;
    		onBundleLoaded( wrBundle.get() );
    	}
	}

	/**
	 * Requires the Lua screen module named by luaClassName, hands it the saved state,
	 * the intent extras and the intent URL, then inflates the layout named by
	 * layoutName or, if that is not set, by the bundle name.
	 */
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The receiver is registered before the started check, so the early-finish path below also
        // has it registered for onDestroy to remove.
        LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(
            exitReceiver, new IntentFilter("com.symerex.app.exit"));
        MobiCsiApplication csiApp = (MobiCsiApplication) getApplication();
        // If the app has not started, the activity finishes before any Lua code or layout runs.
        // finish sets FINISHED, and CREATED is never set.
        if (!csiApp.hasCsiStarted()) {
            finish();
            return;
        }

        if (csiApp != null && csiApp.uilib != null) {
            csiApp.uilib.setActivity(this);
        }
        Intent intent = getIntent();
        Uri uri = intent.getData();

        // The fragment-state key in the saved bundle decides which manager wrapper is rebuilt.
        // With neither key, mFragmentManager stays null.
        if (savedInstanceState != null) {
            boolean isSupportFragmentBundle = false;
            if (savedInstanceState.containsKey("android:support:fragments")) {
                isSupportFragmentBundle = true;
            }

            if (isSupportFragmentBundle) {
                // Restored Fragment having compatibility for below Android 3.0
                mFragmentManager = getFragmentManagerCompat();
            } else if (savedInstanceState.containsKey("android:fragments")) {
                // Restored Fragment from Android 3.0 or later
                mFragmentManager = getHoneycombFragmentManager();
            }
        }

        if (this.luaClassName!=null) {
        	// require is looked up in the Lua globals held by the application. The returned module
        	// gets this activity as __native userdata so Lua code can reach it.
        	LuaValue modul = csiApp._G.get("require").call(LuaValue.valueOf(luaClassName));
        	if ( modul != null )
        	{
	            modul.set("__native", LuaValue.userdataOf(this));
	            // The saved state is reused as the argument bundle. putAll and putString overwrite
	            // saved entries that have the same key as an extra or "url".
	            Bundle data = savedInstanceState != null ? savedInstanceState : new Bundle();
	            Bundle extras = intent.getExtras();
	            if (extras != null)
	            	data.putAll(extras);
	            if (uri != null)
	                data.putString("url", uri.toString());
	            csiApp.invokemethod_in_lua("onCreate", modul, MobiCsiApplication.bundleToTable(data));
        	}
        }
        // bundleName must be set before setContentView, which names the AndroidUiBundle and looks
        // up Lua handlers with it.
        bundleName = uri != null ? uri.toString() : null;
        // The resource id is resolved by type "layout" and a name. layoutName wins, and bundleName
        // is the fallback.
        int layoutid = MobiCsiApplication.getRvalue(this, "layout",
                layoutName != null ? layoutName : bundleName);
        // This call goes through setContentView(int) and then setContentView(View), where the
        // bundle is built.
        setContentView(layoutid);
        state |= CREATED;
    }

	/**
	 * Inflates the layout resource with a LayoutInflater created from the
	 * LuaActivity's context and calls setContentView() on the inflated view.
	 *
	 * @param layoutResID The resource ID to be inflated
	 */
    @Override
    public void setContentView(final int layoutResID)
    {
        View view = LayoutInflater.from(this).inflate(layoutResID, null);
        setContentView(view);
    }

	/**
	 * Creates an instance of AndroidUiBundle, which is the top level UI information for the
	 * app that is about to be displayed.  Fetches any additional views that are needed
	 * through the method that can be overridden, and fires off an onBundleLoaded method to
	 * trigger any lua code that wants to run once the bundle has loaded.
	 *
	 * @param view The view that is to be rendered
	 */
	@SuppressLint("NewApi")
	@Override
	public void setContentView( final View view ) 
	{
		// On a fresh start this builds a new bundle around the view. After a configuration change
		// it reuses the bundle retained by the previous instance and registers the new view
		// hierarchy in it.
		LayoutInflater inflater = LayoutInflater.from(this);
		MobiCsiApplication csiApp = (MobiCsiApplication) getApplication();
		HashMap<String, Object> appData = (HashMap<String, Object>) getLastCustomNonConfigurationInstance();
		AndroidUiBundle bundle = (appData != null) ? (AndroidUiBundle) appData.get(BUNDLE) : null;
		if (bundle == null) {
		    if (view != null) {
		        bundle = new AndroidUiBundle(getApplicationContext(),
		                csiApp.sys, view, this.layoutName != null ? this.layoutName : this.bundleName);
		        // The hook for extra views runs on both paths, so views defined outside the layout
		        // join the bundle each time.
		        bundle.addOrUpdateViewsToBundle( getExtraViewsForBundle( inflater, view ) );
                // On Honeycomb or later with an action bar, onBundleLoaded is left to
                // onCreateOptionsMenu so that menu items are already UI elements. Otherwise it
                // runs here.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB &&
                        getActionBar() != null) {
                }
                else {
                    if (bundle != null)
                        onBundleLoaded(bundle);
                }
            }
        } else {
            // On the retained path onBundleLoaded is not called, so the Lua onLoaded handler does
            // not rerun after a rotation.
            bundle.addOrUpdateViewToBundle( view );
            bundle.addOrUpdateViewsToBundle( getExtraViewsForBundle( inflater, view ) );
        }
		wrBundle = new WeakReference<AndroidUiBundle>(bundle);
		super.setContentView(view);
	}
    
	/**
	 * Clears the stopped flag and sets the restarted flag on the activity state.
	 */
    @Override
    protected void onRestart()
    {
        // STOPPED is cleared and RESTARTED set before super, so they are already current while the
        // platform continues the restart.
        state &= ~STOPPED;
        state |= RESTARTED;
        super.onRestart();
    }
	
    /**
     * Sets the started flag on the activity state.
     */
    @Override
    protected void onStart()
    {
        state |= STARTED;
        super.onStart();
    }

	/**
	 * Calls the bundle's Lua onBack handler when returning from a navigation, otherwise
	 * posts a foreground event if the activity was paused.
	 */
    @Override
    protected void onResume() {
    	// super runs first. The started check below then finishes the activity if the app is not
    	// running.
    	super.onResume();
		MobiCsiApplication csiApp = (MobiCsiApplication) getApplication();
		if (!csiApp.hasCsiStarted()) {
			finish();
			return;
		}
		if (csiApp != null && csiApp.uilib != null) {
		    csiApp.uilib.setActivity(this);
    		}
    		// If this activity navigated away and is now returning, the Lua onBack handler for
    		// bundleName runs. If it was only paused, the schedule is told it is in the foreground
    		// and app event 33 is posted with the app time. On the first resume after onCreate,
    		// neither flag is set, so nothing is posted.
    		if (hasNavigated()) {
    			LuaFunction luafn = (csiApp.uilib.bundleMap.get(bundleName).onBack);
		        csiApp.invokemethod_in_lua(luafn, null, null);
		    } else if (wasPaused() && csiApp.sys != null) {
                ((AndroidSchedule)csiApp.sys.schedule).notifyForeground();
                csiApp.sys.event.postAppEvent(33, null,
                        csiApp.sys.schedule.apptime());
		    }
        // NAVIGATED is cleared so the next pause counts as backgrounding unless a new navigation
        // sets it again.
        state &= ~PAUSED;
        state |= RESUMED;
        state &= ~NAVIGATED;
    }

    /**
     * Posts a background event with the current app time when the app gets put in the
     * background, and finishes no-history activities that have navigated away.
     */
	@SuppressLint("NewApi")
	@Override
	protected void onPause() {
	    MobiCsiApplication csiApp = (MobiCsiApplication) getApplication();
	    if (csiApp != null && csiApp.uilib != null) {
	        // The activity is released from the UI library on every pause, and onResume hands it
	        // back.
	        csiApp.uilib.releaseActivity();
	    }
	    // isChangingConfigurations only exists from Honeycomb on, so older devices always count as
	    // having no configuration change.
	    boolean configChange = Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB ?
	            isChangingConfigurations() : false;
	    // App event 32 is posted only when the activity is paused without navigating, finishing or
	    // changing configuration. A rotation or a finish() call therefore posts nothing.
	    if (!hasNavigated() && !hasFinished() && !configChange) {
	        if (csiApp.sys != null && csiApp.sys.event != null) {
	            csiApp.sys.event.postAppEvent(32, null,
	                    csiApp.sys.schedule.apptime());
	        }
	    } else if (hasNavigated()) {
	    	// Activities declared as no-history are finished explicitly once navigated away from
			try {
				// The manifest flags for this component are read. Any exception is printed and
				// ignored, and the activity then stays alive.
				ActivityInfo actInfo = getPackageManager().getActivityInfo(getComponentName(),
						PackageManager.GET_ACTIVITIES | PackageManager.GET_META_DATA);
				if ((actInfo.flags & ActivityInfo.FLAG_NO_HISTORY) == ActivityInfo.FLAG_NO_HISTORY) {
					finish();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
	    }
        state &= ~RESUMED;
        state |= PAUSED;
		super.onPause();
	}

    /**
     * Clears the started flag and sets the stopped flag on the activity state.
     */
	@Override
	protected void onStop() {
        // STARTED is cleared and STOPPED set so that a later onRestart can clear STOPPED again.
        state &= ~STARTED;
        state |= STOPPED;
		super.onStop();
	}

	/**
	 * Listens for local exit broadcasts and finishes the current activity when one
	 * is received.  It is unregistered in onDestroy().
	 */
	private BroadcastReceiver exitReceiver = new BroadcastReceiver() {
		// Only the exact exit action finishes the activity; any other action on this receiver is
		// ignored.
		@Override public void onReceive(Context ctx, Intent intent) {
			String action = intent.getAction();
			if ("com.symerex.app.exit".equals(action))
				LuaActivity.this.finish();
		}
	};

    @Override
    protected void onDestroy() {
    	// The receiver is unregistered first, on every destroy path, matching the registration at
    	// the top of onCreate.
    	LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(exitReceiver);

    	// The check runs only when the activity is closing by itself rather than through
    	// navigation. If it is the root of its task, message 1025 goes to the application handler.
    	if (!hasNavigated() && hasFinished()) {
        	MobiCsiApplication csiApp = (MobiCsiApplication) getApplication();

        	if (isTaskRoot()) {
        		csiApp.handler.sendEmptyMessage(1025);
        	} else if (checkCallingOrSelfPermission("android.permission.GET_TASKS") == PackageManager.PERMISSION_GRANTED) {
        		ActivityManager activityManager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        		// getRunningTasks(1) returns the most recent task. When its top and base
        		// activities match, the same message is sent as for a task root.
        		ActivityManager.RunningTaskInfo runningTaskInfo = activityManager.getRunningTasks(1).get(0);
        		ComponentName topActivity = runningTaskInfo.topActivity;
        		ComponentName baseActivity = runningTaskInfo.baseActivity;
                if (topActivity.equals(baseActivity)) {
                	csiApp.handler.sendEmptyMessage(1025);
                }
        		Log.d("LuaActivity", getComponentName().getShortClassName() + ": top != base, " + topActivity + " != " + baseActivity);
        	}
    	}
        // CREATED is cleared and DESTROYED set just before the platform tears the activity down.
        state &= ~CREATED;
        state |= DESTROYED;
        super.onDestroy();
    }

    /**
     * Executes the finish method for the current activity and sets the finished flag
     * for lifecycle management.
     */
	@Override
	public void finish() {
		// FINISHED is set right after super.finish, so the onPause and onDestroy that follow see
		// it.
		super.finish();
        state |= FINISHED;
	}

    /**
     * Gets additional views for non-Android view objects that are to be put into the bundle.
     * This method has the potential to be overridden for the Android activity's that want to include
     * views that are defined separately from the content view.  Use the second method signature
     * when the content view is needed.
     *
     * @param inflater The LayoutInflater used to inflate the main content view.
     */
	public View[] getExtraViewsForBundle( LayoutInflater inflater )
	{
		// The default returns null, and that null is what addOrUpdateViewsToBundle receives.
		return null;
	}

    /**
     * Gets additional views for non-Android view objects that are to be put into the bundle.
     * This method has the potential to be overridden for the Android activity's that want to include
     * views that are defined separately from the content view.
     *
     * @param inflater The LayoutInflater used to inflate the main content view.
     * @param contentView The main content view defined in the layout xml.
     */
	public View[] getExtraViewsForBundle( LayoutInflater inflater, View contentView )
	{
		// The default ignores contentView and delegates to the one-argument form, so overriding
		// either form works.
		return getExtraViewsForBundle(inflater);
	}

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // The current bundle and the subclass app data are packaged here. The next instance's
        // setContentView uses a non-null BUNDLE entry to tell a configuration change from a fresh
        // start.
        HashMap<String, Object> appData = new HashMap<String, Object>();
        appData.put(BUNDLE, wrBundle.get());
        appData.put(APP_DATA, getAppData());
        return appData;
    }

    @SuppressLint("NewApi")
	@Override
    public void onContentChanged() {
    	super.onContentChanged();
    }

	/**
	 * Gets the name of the bundle shown by this activity
	 *
	 * @return The bundle name taken from the launching intent's URL
	 */
	public String getBundleName() {
	    return bundleName;
	}

	/**
	 * Gets the UI bundle associated with the current activity
	 *
	 * @return The AndroidUiBundle that contains all of the views registered for this bundle
	 */
	public AndroidUiBundle getBundle() {
		return wrBundle.get();
	}

	/**
	 * dismissDialog finishes the activity when there is no fragment manager and this returns true.
	 * The default false leaves the activity open.
	 */
	protected boolean isDialog() {
		return false;
	}

	/**
	 * Whatever a subclass returns here is retained across a configuration change and read back
	 * with retreiveSavedAppData.
	 */
	protected Object getAppData() {
		return null;
	}

	public final Object retreiveSavedAppData() {
	    HashMap<String, Object> appData = (HashMap<String, Object>) getLastCustomNonConfigurationInstance();
	    return appData != null ? appData.get(APP_DATA) : null;
	}

    /**
     * A FragmentReplaceInfo is looked up from the table's url. If a fragment with the same tag
     * exists and is not stacked, it only gets the new url. Otherwise a new fragment is built with
     * the whole table as its arguments, then added or replaced and committed. When no info is
     * found, or instantiation fails, an activity is started from the table instead.
     */
    public void openActivityOrFragment(final LuaTable t) {
        System.out.println("openActivityOrFragment "+t);

        final MobiCsiApplication mobiapp = (MobiCsiApplication) getApplication();
        FragmentReplaceInfo fri = onSubstituteFragmentForActivityLaunch(t);
        System.out.println("FragmentReplacementInfo " + fri);
        if (fri != null) {
            if (mFragmentManager == null) {
                Class<?> cls = fri.getFragmentClass();
                // Only the direct superclass is compared. A class that extends a subclass of
                // LuaFragmentCompat therefore gets the platform wrapper.
                if (cls.getSuperclass().equals(LuaFragmentCompat.class)) {
                    mFragmentManager = getFragmentManagerCompat();
                } else {
                    mFragmentManager = getHoneycombFragmentManager();
                }
            }

            IFragment f = mFragmentManager.findFragmentByTag(fri.getFragmentTag());
            if (f != null && !fri.addToBackStack()) {
                LuaValue urlObj = t.get("url");
                // A nil url becomes null content data.
                String url = urlObj.isnil()==false ? t.get("url").checkjstring() : null;
                System.out.println("fragment exists - setContentData for url "+url);
                f.setContentData(url);
                return;
            } else {
                try {
                    System.out.println("creating new fragment - setting Arguments & committing transaction");
                    // The fragment class needs a public no-argument constructor and must implement
                    // IFragment.
                    IFragment newFragment = (IFragment) fri.getFragmentClass().newInstance();
                    Bundle bundle = MobiCsiApplication.tableToBundle(t);
                    newFragment.setArguments(bundle);

                    // Popping with a null name and POP_BACK_STACK_INCLUSIVE clears the whole back
                    // stack.
                    if (fri.isResetBackStack()) {
                        mFragmentManager.popBackStack(null,
                                FragmentManager.POP_BACK_STACK_INCLUSIVE);
                    }

                    IFragmentTransaction ft = mFragmentManager.beginTransaction();
                    if (fri.addToBackStack()) {
                        ft.add(fri.getContainerId(), newFragment, fri.getFragmentTag());
                    } else {
                        ft.replace(fri.getContainerId(), newFragment, fri.getFragmentTag());
                    }
                    // The hook runs between add or replace and commit, so overrides can set
                    // transitions or breadcrumbs on the same transaction.
                    onBeforeCommitReplaceFragment(mFragmentManager, ft, newFragment, fri);
                    int commit = ft.commit();
                    System.out.println("commit returned: " + commit);
                    return;
                } catch (InstantiationException e) {
                    e.printStackTrace();
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                }
            }
        }
        // otherwise, start the activity
        System.out.println("starting activity");
        runOnUiThread(new Runnable() { public void run() {
            // NAVIGATED is set on the UI thread just before the launch, so the coming onPause
            // treats this as navigation.
            state |= NAVIGATED;
            startActivity(mobiapp.getNavigationIntent(t));
        }});
    }
    
    /**
     * This variant is the same as the table version, except that the fragment gets only "name" and
     * "isDialog" arguments. dialogFrag matters only when a FragmentReplaceInfo exists; without
     * one, an activity is started.
     */
    public final void openActivityOrFragment(final String bundleName, final boolean dialogFrag) {
        System.out.println("openActivityOrFragment "+bundleName);

        final MobiCsiApplication mobiapp = (MobiCsiApplication) getApplication();
        FragmentReplaceInfo fri = onSubstituteFragmentForActivityLaunch(bundleName);
        System.out.println("FragmentReplacementInfo " + fri);
        if (fri != null) {
            if (mFragmentManager == null) {
                Class<?> cls = fri.getFragmentClass();
                if (cls.getSuperclass().equals(LuaFragmentCompat.class)) {
                    mFragmentManager = getFragmentManagerCompat();
                } else {
                    mFragmentManager = getHoneycombFragmentManager();
                }
            }

            IFragment f = mFragmentManager.findFragmentByTag(fri.getFragmentTag());
            if (f != null && !fri.addToBackStack()) {
                System.out.println("fragment exists - setContentData for url "+bundleName);
                // An existing unstacked fragment receives the bundle name as its content data.
                f.setContentData(bundleName);
                return;
            } else {
                try {
                    System.out.println("creating new fragment - setting Arguments & committing transaction");
                    IFragment newFragment = (IFragment) fri.getFragmentClass().newInstance();
                    Bundle bundle = new Bundle();
                    bundle.putString("name", bundleName);
                    bundle.putBoolean("isDialog", dialogFrag);

                    if (fri.isResetBackStack()) {
                        mFragmentManager.popBackStack(null,
                                FragmentManager.POP_BACK_STACK_INCLUSIVE);
                    }

                    IFragmentTransaction ft = mFragmentManager.beginTransaction();
                    newFragment.setArguments(bundle);
                    if (dialogFrag) {
                        final IFragment dialog = newFragment;
                        // A dialog fragment is shown on its own and the transaction begun above is
                        // not committed. The fixed tag "DialogFragment" is the one dismissDialog
                        // searches for.
                        runOnUiThread(new Runnable() {
                            public void run() {
                                dialog.show(mFragmentManager, "DialogFragment");
                                System.out.println("DialogFragment show");
                            }});
                        return;
                    } else if (fri.addToBackStack()) {
                        ft.add(fri.getContainerId(), newFragment, fri.getFragmentTag());
                    } else {
                        ft.replace(fri.getContainerId(), newFragment, fri.getFragmentTag());
                    }
                    onBeforeCommitReplaceFragment(mFragmentManager, ft, newFragment, fri);
                    int commit = ft.commit();
                    System.out.println("commit returned: " + commit);
                    return;
                } catch (InstantiationException e) {
                    e.printStackTrace();
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                }
            }
        }
        // otherwise, start the activity
        System.out.println("starting activity");
        runOnUiThread(new Runnable() { public void run() {
        	state |= NAVIGATED;
            Intent newIntent = mobiapp.getNavigationIntent(bundleName);
            // If the navigation intent has no data, bundleName is parsed as its URI. The new
            // activity's onCreate then picks it up as its own bundleName.
            if (newIntent.getData() == null) {
                newIntent.setData(Uri.parse(bundleName));
            }
            startActivity(newIntent);
        }});
    }
    
    /**
     * dismissDialog runs on the UI thread. It dismisses the fragment tagged "DialogFragment" when
     * a fragment manager exists, or finishes a dialog-style activity when there is none.
     */
    public void dismissDialog() {
    	runOnUiThread(new Runnable() {
            public void run() {
                Log.d("LuaActivity", "dismissDialog");
		        if (mFragmentManager != null) {
		        	mFragmentManager.beginTransaction();
		            IFragment prev = mFragmentManager.findFragmentByTag("DialogFragment");
		            if (prev != null) {
		                Log.d("LuaActivity", "ft.dismiss");
		                prev.dismiss();
		            }
		        } else if (isDialog()) {
		            finish();
		        }
        	}
        });
	}

    public void onTabChange(int position)
    {
        MobiCsiApplication csiApp = (MobiCsiApplication) getApplication();
        // The tab position is passed as the only argument to the Lua onChange handler registered
        // for this bundle.
        LuaFunction luafn = (csiApp.uilib.bundleMap.get(bundleName).onChange);
        csiApp.invokemethod_in_lua(luafn, null, LuaValue.valueOf(position));
    }

    protected FragmentReplaceInfo onSubstituteFragmentForActivityLaunch(LuaTable t) {
        // Only the path part of the url is the map key, so URLs that differ only in scheme or host
        // map to the same entry.
        LuaValue urlObj = t.get("url");
        if (!urlObj.isnil()) {
            Uri uri = Uri.parse(urlObj.checkjstring());
            return getFragmentInfo(uri);
        }
        return null;
    }

    protected FragmentReplaceInfo onSubstituteFragmentForActivityLaunch(String bundleName) {
        // A null name yields null, which leads openActivityOrFragment to start an activity.
        if (bundleName != null) {
            return getFragmentInfo(bundleName);
        }
        return null;
    }

    protected FragmentReplaceInfo getFragmentInfo(Uri uri) {
        return mFragmentInfoMap.get(uri.getPath());
    }

    protected FragmentReplaceInfo getFragmentInfo(String bundleName) {
        return mFragmentInfoMap.get(bundleName);
    }

    protected void onBeforeCommitReplaceFragment(IFragmentManager fm, IFragmentTransaction ft,
            IFragment fragment, FragmentReplaceInfo fri) {
        // By default a stacked fragment is pushed on the back stack without a name, so
        // onBackPressed can pop it.
        if (fri.addToBackStack()) {
            ft.addToBackStack(null);
        }
    }

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
        // The bundle sees the click first, and the platform's result is returned whatever the
        // bundle did.
        AndroidUiBundle bundle = wrBundle.get();
        if (bundle != null) {
            bundle.onMenuItemClicked(item);
        }
        return super.onOptionsItemSelected(item);
	}

	@SuppressLint("NewApi")
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
	    // Menu items become UI elements only on a fresh start. After a configuration change the
	    // retained bundle already holds them, so this block is skipped.
	    HashMap<String, Object> appData = (HashMap<String, Object>) getLastCustomNonConfigurationInstance();
	    AndroidUiBundle bundle = (appData != null) ? (AndroidUiBundle) appData.get(BUNDLE) : null;
	    if (bundle == null) {
	        for (int i=0; i<menu.size(); i++) {
	            MenuItem item = menu.getItem(i);
	            AndroidUiBundle current = wrBundle.get();
	            if (item != null && current != null) {
	                current.addAsUiElement(item);
	            }
	        }
	        // With an action bar the bundle is reported as loaded only once its menu items are added
	        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB &&
	                getActionBar() != null) {
                bundle = wrBundle.get();
                if (bundle != null) {
                    onBundleLoaded(bundle);
                }
	        }
	    }
	    return super.onCreateOptionsMenu(menu);
	}

	public void onBundleLoaded(AndroidUiBundle bundle) {
		MobiCsiApplication csiApp = (MobiCsiApplication) getApplication();
		// The onLoaded handler for bundleName is called with true and the Lua wrapper of the
		// bundle.
		LuaFunction luafn = (csiApp.uilib.bundleMap.get(bundleName).onLoaded);
		LuaValue uiBundle = csiApp.uilib.getUiBundle( bundle );
		csiApp.invokemethod_in_lua(luafn, null, LuaValue.varargsOf(LuaValue.valueOf(true), uiBundle));
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		AndroidUiBundle bundle = wrBundle.get();
		if (bundle != null) {
		    // The bundle gets first chance at each key. Returning true consumes the key, so the
		    // platform never sees it.
		    if (bundle.onKeyDown(keyCode, event)) {
		        return true;
		    }
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
	    AndroidUiBundle bundle = wrBundle.get();
	    if (bundle != null && bundle.onKeyUp(keyCode, event)) {
	        return true;
	    }
	    return super.onKeyUp(keyCode, event);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		MobiCsiApplication csiApp = (MobiCsiApplication) getApplication();
		// Every result is forwarded to the UI library, which resolves it against its own request
		// codes.
		csiApp.uilib.onActivityResult(requestCode, resultCode, data);
	}
}
