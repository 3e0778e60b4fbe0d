package com.symerex.client.nfl2010.ui.actionbar;

import android.app.Activity;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;

import com.symerex.client.nfl2010.AutoFlipLogo;

/**
 * Gives an activity the compat action bar. The activity forwards its lifecycle, title and menu
 * calls here, and hands over the view that holds the actionbar_compat layout.
 */
public abstract class ActionBarHelper {
    protected Activity mActivity;
    /**
     * The view that contains the inflated actionbar_compat layout.
     */
    protected View mRootView;

    /**
     * Every activity gets the plain-view helper, on all API levels.
     */
    public static ActionBarHelper createInstance(Activity activity) {
        return new ActionBarHelperBase(activity);
    }

    protected ActionBarHelper(Activity activity) {
        mActivity = activity;
    }

    public abstract void onCreate(Bundle savedInstanceState);

    public abstract void onPostCreate(Bundle savedInstanceState);

    public abstract boolean onCreateOptionsMenu(Menu menu);

    protected abstract void onTitleChanged(CharSequence title, int color);

    /**
     * Returns the inflater the activity should use for its menus.
     */
    public abstract MenuInflater getMenuInflater(MenuInflater superMenuInflater);

    public void setContentView(View view) {
        mRootView = view;
    }

    protected abstract void setAnimatedView(AutoFlipLogo view, int logoType);
}
