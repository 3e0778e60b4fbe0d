/*
 * Wraps one platform FragmentTransaction behind IFragmentTransaction. Each builder method forwards
 * and returns this so calls chain, and commit ends the wrapper's use.
 */
package com.symerex.client.app.android;

import android.app.Fragment;
import android.app.FragmentTransaction;

/**
 * Wrapper around a platform fragment transaction.
 */
class LuaFragmentTransaction implements LuaActivity.IFragmentTransaction {

    /**
     * Null after commit, so any later call on this wrapper throws NullPointerException.
     */
    public FragmentTransaction mFragmentTransaction;

    public LuaFragmentTransaction(FragmentTransaction transaction) {
        mFragmentTransaction = transaction;
    }

    @Override
    public LuaActivity.IFragmentTransaction add(int container, LuaActivity.IFragment fragment, String tag) {
        // Only LuaFragment instances can be added; any other IFragment fails the cast.
        mFragmentTransaction.add(container, (LuaFragment) fragment, tag);
        return this;
    }

    @Override
    public LuaActivity.IFragmentTransaction addToBackStack(String name) {
        mFragmentTransaction.addToBackStack(name);
        return this;
    }

    @Override
    public LuaActivity.IFragmentTransaction replace(int container, LuaActivity.IFragment fragment, String tag) {
        // Same cast rule as add: the fragment must be a LuaFragment.
        mFragmentTransaction.replace(container, (LuaFragment) fragment, tag);
        return this;
    }

    @Override
    public int commit() {
        // The transaction is dropped after committing so it cannot be reused. The returned id is
        // the back stack entry id when addToBackStack was called, and negative otherwise.
        int id = mFragmentTransaction.commit();
        mFragmentTransaction = null;
        return id;
    }

    @Override
    public LuaActivity.IFragmentTransaction setBreadCrumbTitle(String title) {
        mFragmentTransaction.setBreadCrumbTitle(title);
        return this;
    }

    @Override
    public LuaActivity.IFragmentTransaction setBreadCrumbShortTitle(String shortTitle) {
        mFragmentTransaction.setBreadCrumbShortTitle(shortTitle);
        return this;
    }

    @Override
    public LuaActivity.IFragmentTransaction setTransition(int transit) {
        mFragmentTransaction.setTransition(transit);
        return this;
    }

    @Override
    public LuaActivity.IFragmentTransaction show(LuaActivity.IFragment fragment) {
        // Casts to the platform Fragment base, so any platform fragment that implements IFragment
        // is accepted here.
        mFragmentTransaction.show((Fragment) fragment);
        return this;
    }
}
