/*
 * Base activity that puts a compatibility action bar above each screen's content and drives the
 * animated logo in it. onCreate builds the AutoFlipLogo, reads the bar type from manifest
 * meta-data and hands both to the ActionBarHelper. setContentView then inflates actionbar_compat,
 * gives it to the helper and runs the helper's onPostCreate, which calls back into
 * onCreateOptionsMenu and getMenuInflater to choose the bar buttons. Types 1 and 2 flip the logo
 * while started, and types 2 and 3 make the logo navigate to HomeScreen.
 */
package com.symerex.client.nfl2010.ui.actionbar;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Spinner;

import com.symerex.client.nfl2010.AutoFlipLogo;
import com.symerex.client.nfl2010.HomeScreen;
import com.symerex.client.nfl2010.NFLActivity;
import com.symerex.client.nfl2010.NFLMobileApp;
import com.symerex.client.nfl2010.R;
import com.symerex.client.nfl2010.ui.animation.FlipTimer;
import com.symerex.client.nfl2010.utils.SingletonTimer;

public abstract class ActionBarActivity extends NFLActivity {

	FlipTimer flipTimer;
	final ActionBarHelper mActionBarHelper = ActionBarHelper.createInstance(this);
	AutoFlipLogo mIconLogo;
	int mLogoType;
	
	public ActionBarActivity(String pageName) {
		super(pageName);
	}

	protected ActionBarHelper getActionBarHelper() {
		return mActionBarHelper;
	}

	/** Returns a MenuInflater with this Activity as the context. */
	@Override
	public MenuInflater getMenuInflater() {
		return mActionBarHelper.getMenuInflater(super.getMenuInflater());
	}

	protected void onCreate(Bundle savedInstanceState) 
	{
		// The helper's onCreate runs before super.onCreate, so window feature requests it makes
		// come before any content is set.
		mActionBarHelper.onCreate(savedInstanceState);
		mIconLogo = new AutoFlipLogo(this);
		FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER_VERTICAL);
		mIconLogo.setLayoutParams(lp);
		mIconLogo.setClickable(false);
		
		// The type and the logo must reach the helper before setContentView, because the helper's
		// onPostCreate, run from there, reads both.
		mLogoType = getActionBarType();
		setAnimatedLogo(mIconLogo);
		super.onCreate(savedInstanceState);

		flipTimer = new FlipTimer();
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
	}

	@Override
	protected void onTitleChanged(CharSequence title, int color) {
		mActionBarHelper.onTitleChanged(title, color);
		super.onTitleChanged(title, color);
	}

	
	@Override
	protected void onStop()
	{
		super.onStop();
		flipTimer.stopAnimation();
		mIconLogo.stopAnimation();
	}

	/******************************************************************
	 * onPause: - shuts the app down when another package is in the
	 *            foreground and the idle timer is not active
	 *******************************************************************/
	@Override
	protected void onPause() {
		super.onPause();
		ActivityManager manager = (ActivityManager) this.getSystemService(ACTIVITY_SERVICE);
		ActivityManager.RunningTaskInfo foregroundTaskInfo = manager.getRunningTasks(1).get(0);
		String foregroundTaskPackageName = foregroundTaskInfo.topActivity.getPackageName();
		if (!foregroundTaskPackageName.equals(this.getPackageName()) && !SingletonTimer.isActive()) {
			NFLMobileApp app = (NFLMobileApp)this.getApplication();
			app.shutdown();
		}

	}
	
	@Override
	protected void onStart()
	{
		super.onStart();
		if(mLogoType == 1 || mLogoType == 2){
			flipTimer.startAnimation(mIconLogo);
		}
	}

	@Override
	public void setContentView(View view) 
	{
		LayoutInflater mInflater = getLayoutInflater();
		// A non-zero ID means the subclass layout has its own slot for the bar. The slot must be a
		// FrameLayout because of the cast, and the given view stays the root unchanged.
		if(getContainerLayoutForActionBar(view) != 0)
		{
			FrameLayout l = (FrameLayout)view.findViewById(getContainerLayoutForActionBar(view));
			mInflater.inflate(R.layout.actionbar_compat, l);
			mActionBarHelper.setContentView(l);
			// The bar is built here, as soon as its container exists, rather than in onPostCreate.
			// This call re-enters onCreateOptionsMenu.
			mActionBarHelper.onPostCreate(null);
			super.setContentView(view);
		}
		else
		{
			// Without a slot, a vertical LinearLayout holds the bar first and the content view
			// below it.
			LinearLayout l = new LinearLayout(this);
			l.setOrientation(LinearLayout.VERTICAL);
			mInflater.inflate(R.layout.actionbar_compat, l);
			mActionBarHelper.setContentView(l);
			mActionBarHelper.onPostCreate(null);
			l.addView(view);
			super.setContentView(l);
		}
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) 
	{
		boolean ret = false;
		// The menu key opens the home menu spinner
		if (keyCode == KeyEvent.KEYCODE_MENU) {
			Spinner s = (Spinner)findViewById(R.id.home_menu_table);
			if(s != null)
				s.performClick();
			// The key is reported as handled whether or not the spinner exists.
			ret = true;
		} else {
			ret = super.onKeyUp(keyCode, event);
		}
		return ret;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) 
	{
		boolean retValue = false;
		getMenuInflater().inflate(R.menu.main, menu);	
		
		// retValue starts false, so the result is just the helper's answer. The base helper hides
		// every item it turned into a bar button and returns true.
		retValue = retValue | mActionBarHelper.onCreateOptionsMenu(menu);
		return retValue;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem) {
		switch (menuItem.getItemId()) {
			case R.id.nfl_vzw_logo:
				// let child activities to override
				if(mLogoType == 2 || mLogoType == 3)
				{
					Intent home = new Intent(this, HomeScreen.class);
					home.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(home);
					return true;
				}
		}

		return super.onOptionsItemSelected(menuItem);
	}
	/******************************************************************
	 * onUserInteraction: - restarts the timer 
	 *         
	 *******************************************************************/
	@Override
	public void onUserInteraction() {
		super.onUserInteraction();
		SingletonTimer.reset();
	}

	/**
	 * Return the content layout container's layout ID inside the root View of
	 * the layout file which should be overriden by the one in actionbar_compat.
	 * If 0 is returned, the LayoutParams from the layout file will be ignored,
	 * and a vertical LinearLayout will be used.
	 */
	public int getContainerLayoutForActionBar(View v) {
		return 0;
	}
	
	private int getActionBarType() 
	{
		ActivityInfo ai = null;
		try {
		    PackageManager pm = this.getPackageManager();
		    ComponentName cmp = this.getComponentName();
		    ai = pm.getActivityInfo(cmp, PackageManager.GET_META_DATA);
		} catch (Exception e) {
		    e.printStackTrace();
		}
		// 4 is used when the activity info cannot be loaded or has no meta-data. If meta-data
		// exists without the key, Bundle.getInt yields 0.
		int  actionType = 4;
		if(ai != null && ai.metaData != null)
			actionType =  ai.metaData.getInt("actionbar_type");
		return actionType;
	}

	protected void setAnimatedLogo(AutoFlipLogo view) 
	{
		mActionBarHelper.setAnimatedView(view, mLogoType);
	}
}
