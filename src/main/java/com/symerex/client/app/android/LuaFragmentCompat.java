/*
 * Support-library twin of LuaFragment that runs a Lua module as a DialogFragment. onCreate loads
 * the module with require, sets __native, merges the saved state, the intent URI and the
 * arguments, and calls the module's onCreate hook. onCreateView inflates the layout into one
 * reused AndroidUiBundle, then fires onLoaded and onViewCreated. Unlike the platform version, it
 * returns no view when layoutName is null. It also tracks a URL in mUrl, which onCreate, setUrl
 * and setContentData update, and it reports the module name as its title.
 */
package com.symerex.client.app.android;

import android.app.Activity;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.symerex.client.ui.android.AndroidUiBundle;

import org.luaj.vm2.LuaFunction;
import org.luaj.vm2.LuaValue;

/**
 * Support-library version of {@link LuaFragment}
 */
public abstract class LuaFragmentCompat extends DialogFragment implements LuaActivity.IFragment {

    /**
     * Module name passed to require; when null, no module loads and only the callbacks of the
     * named bundle can run.
     */
    final String luaClassName;
    String layoutName;
    /**
     * Null until onCreate loads the module; every direct module hook checks it first.
     */
    LuaValue luaFragment;
    MobiCsiApplication csiApp;
    /**
     * Last known URL. It is set from the merged "url" entry in onCreate, by setUrl, and by every
     * setContentData call.
     */
    protected String mUrl;
    private String bundleName;
    private boolean isDialog;
    /**
     * Built on the first inflation and reused when the view is recreated.
     */
    private AndroidUiBundle bundle;


    public LuaFragmentCompat() {
        this(null);
    }

    public LuaFragmentCompat(String layoutName) {
        this(null, layoutName);
    }

    public LuaFragmentCompat(String luaClassName, String layoutName) {
        this.luaClassName = luaClassName;
        this.layoutName = layoutName;
    }

    public String getLayoutName() {
        return layoutName;
    }

    @Override
    public String getTitle(String breadcrumb_name) {
        // Ignores the breadcrumb name and returns the module name, which is null for fragments
        // created without one.
        return luaClassName;
    }

    @Override
    public void show(LuaActivity.IFragmentManager manager, String tag) {
        // Only a LuaFragmentManagerCompat is accepted; its support manager is what this
        // DialogFragment's show needs.
        super.show(((LuaFragmentManagerCompat) manager).mFragmentManager, tag);

    }

    public void setUrl(String url) {
        mUrl = url;
    }

    public String getUrl() {
        return mUrl;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Activity act = getActivity(); // TODO: use getApplicationContext()?
        // Assumes the host application is a MobiCsiApplication.
        csiApp = (MobiCsiApplication) act.getApplication();
        Bundle initArgs = getArguments();
        if (luaClassName != null) {
            luaFragment = csiApp._G.get("require").call(LuaValue.valueOf(luaClassName));
            if (luaFragment != null) {
                // Allow the Lua fragment to obtain its reference to its native Android Activity.
                // This allows the Lua fragment to further interact with Android API
                luaFragment.set("__native", LuaValue.userdataOf(act));
                // Saved state is reused when restoring, then the intent URI and the arguments are
                // merged in, with the arguments applied last.
                Bundle bundle = (savedInstanceState != null) ? savedInstanceState : new Bundle();
                Uri uri = act.getIntent().getData();
                if (uri != null) {
                    bundle.putString("url", uri.toString());
                }
                if (initArgs != null) {
                    bundle.putAll(initArgs);
                    // Read after the merge, so an argument url beats the intent URI, and mUrl
                    // becomes null if neither supplied one. A non-String "url" value throws
                    // ClassCastException.
                    mUrl = (String) bundle.get("url");
                }
                csiApp.invokemethod_in_lua("onCreate", luaFragment, MobiCsiApplication.bundleToTable(bundle));
            }
        }
        // Read even when no module loaded; a missing "isDialog" argument gives false.
        this.bundleName = (initArgs != null) ? initArgs.getString("name") : null;
        this.isDialog = (initArgs != null) ? initArgs.getBoolean("isDialog") : false;
        setShowsDialog(isDialog);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = null;
        // Without a layout no view is created
        if (layoutName == null) {
            // Returning here also skips building the bundle and the onLoaded and onViewCreated
            // hooks.
            return view;
        }
        Activity act1 = getActivity(); // TODO: use getApplicationContext()?
        view = inflater.inflate(MobiCsiApplication.getRvalue(act1, "layout", layoutName), container, false);
        // First inflation creates the bundle and, for a named bundle, calls onLoaded with true and
        // the bundle; later inflations only update it.
        if (this.bundle == null) {
            if (view != null) {
                this.bundle = new AndroidUiBundle(getActivity().getApplicationContext(), csiApp.sys, view, layoutName);
                if (null != this.bundleName) {
                    // The name from the arguments must be registered in bundleMap.
                    LuaFunction onLoaded = csiApp.uilib.bundleMap.get(this.bundleName).onLoaded;
                    LuaValue luaBundle = csiApp.uilib.getUiBundle(this.bundle);
                    csiApp.invokemethod_in_lua(onLoaded, null, LuaValue.varargsOf(LuaValue.valueOf(true), luaBundle));
                }
            }
        } else {
            this.bundle.addOrUpdateViewToBundle(view);
        }
        // Called on every inflation, after onLoaded on the first.
        if ((csiApp != null) && (luaFragment != null)) {
            csiApp.invokemethod_in_lua("onViewCreated", luaFragment, csiApp.uilib.getUiBundle(this.bundle));
        }
        return view;
    }

    @Override
    public boolean getShowsDialog() {
        // Reports the flag read from the arguments in onCreate.
        return isDialog;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        System.out.println("ONATTACH " + this + ", activity=" + activity);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        System.out.println("DETATCH " + this);
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        if (null != this.bundleName) {
            // Cancelling a named bundle runs its onBack with no arguments.
            LuaFunction onDismiss = this.csiApp.uilib.bundleMap.get(this.bundleName).onBack;
            this.csiApp.invokemethod_in_lua(onDismiss, null, null);
        }
    }

    @Override
    public void setContentData(String data) {
        // Stored even when no module is loaded, so getUrl always returns the latest data passed
        // in.
        mUrl = data;
        if ((csiApp != null) && (luaFragment != null)) {
            csiApp.invokemethod_in_lua("onUpdate", luaFragment, LuaValue.valueOf(data));
        }
    }
}
