/*
 * Wraps one support-library FragmentTransaction behind IFragmentTransaction. Builder methods
 * forward and return this for chaining, and commit ends the wrapper's use.
 */
package com.symerex.client.app.android;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;

/**
 * Support-library version of {@link LuaFragmentTransaction}
 */
class LuaFragmentTransactionCompat implements LuaActivity.IFragmentTransaction {

    /**
     * Set to null by commit, after which any call on this wrapper throws NullPointerException.
     */
    public FragmentTransaction mFragmentTransaction;

    public LuaFragmentTransactionCompat(FragmentTransaction transaction) {
        mFragmentTransaction = transaction;
    }

    @Override
    public LuaActivity.IFragmentTransaction add(int container, LuaActivity.IFragment fragment, String tag) {
        // Only LuaFragmentCompat instances can be added; any other IFragment fails the cast.
        mFragmentTransaction.add(container, (LuaFragmentCompat) fragment, tag);
        return this;
    }

    @Override
    public LuaActivity.IFragmentTransaction addToBackStack(String name) {
        mFragmentTransaction.addToBackStack(name);
        return this;
    }

    @Override
    public LuaActivity.IFragmentTransaction replace(int container, LuaActivity.IFragment fragment, String tag) {
        // Same cast rule as add: the fragment must be a LuaFragmentCompat.
        mFragmentTransaction.replace(container, (LuaFragmentCompat) fragment, tag);
        return this;
    }

    @Override
    public int commit() {
        // The transaction is dropped after committing so it cannot be committed twice. The id is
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
        // Casts to the support Fragment base, so any support fragment implementing IFragment is
        // accepted.
        mFragmentTransaction.show((Fragment) fragment);
        return this;
    }
}
