/*
 * Adapts a FragmentActivity's support FragmentManager to IFragmentManager, forwarding each call
 * and wrapping transactions in LuaFragmentTransactionCompat.
 */
package com.symerex.client.app.android;

import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;

/**
 * Support-library version of {@link LuaFragmentManager}
 */
class LuaFragmentManagerCompat implements LuaActivity.IFragmentManager {

    protected FragmentManager mFragmentManager;

    public LuaFragmentManagerCompat(FragmentActivity activity) {
        mFragmentManager = activity.getSupportFragmentManager();
    }

    @Override
    public LuaActivity.IFragmentTransaction beginTransaction() {
        return new LuaFragmentTransactionCompat(mFragmentManager.beginTransaction());
    }

    @Override
    public LuaActivity.IFragment findFragmentByTag(String tag) {
        // A fragment under the tag must implement IFragment or the cast throws; an unknown tag
        // gives null.
        return (LuaActivity.IFragment) mFragmentManager.findFragmentByTag(tag);
    }

    @Override
    public void popBackStack(String tag, int flags) {
        // Unlike the platform wrapper, this pops at once and drops the boolean result.
        mFragmentManager.popBackStackImmediate(tag, flags);
    }

    @Override
    public boolean popBackStackImmediate() {
        return mFragmentManager.popBackStackImmediate();
    }
}
