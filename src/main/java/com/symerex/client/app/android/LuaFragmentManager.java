/*
 * Adapts one activity's platform FragmentManager to IFragmentManager. Each call forwards directly:
 * transactions come back wrapped in LuaFragmentTransaction, and found fragments are cast to
 * IFragment.
 */
package com.symerex.client.app.android;

import android.app.Activity;
import android.app.FragmentManager;

/**
 * Wrapper around the platform fragment manager.
 */
class LuaFragmentManager implements LuaActivity.IFragmentManager {

    protected FragmentManager mFragmentManager;

    public LuaFragmentManager(Activity activity) {
        mFragmentManager = activity.getFragmentManager();
    }

    @Override
    public LuaActivity.IFragmentTransaction beginTransaction() {
        return new LuaFragmentTransaction(mFragmentManager.beginTransaction());
    }

    @Override
    public LuaActivity.IFragment findFragmentByTag(String tag) {
        // A fragment under the tag must implement IFragment or the cast throws; an unknown tag
        // gives null.
        return (LuaActivity.IFragment) mFragmentManager.findFragmentByTag(tag);
    }

    @Override
    public void popBackStack(String tag, int flags) {
        // Queued pop; the back stack changes when the manager next runs pending operations.
        mFragmentManager.popBackStack(tag, flags);
    }


    @Override
    public boolean popBackStackImmediate() {
        return mFragmentManager.popBackStackImmediate();
    }

}
