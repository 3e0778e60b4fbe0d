/*
 * Builds a compatibility action bar out of ordinary views inside the actionbar_compat layout.
 * WrappedMenuInflater reads each menu resource's XML before inflating it. It records in
 * mActionItemIds the IDs of items whose showAsAction is always or ifRoom. onPostCreate lays out
 * the title strip (home logo, optional dropdown, title) and creates one image button per recorded
 * item, while onCreateOptionsMenu hides those same items from the options menu. Logo and type must
 * come through setAnimatedView, and any dropdown through addDropDown, before onPostCreate runs.
 */
package com.symerex.client.nfl2010.ui.actionbar;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.InflateException;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.symerex.client.nfl2010.AutoFlipLogo;
import com.symerex.client.nfl2010.R;
import com.symerex.client.nfl2010.customcontrols.IdleTimerButton;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Action bar helper that builds the action bar from plain views inside the
 * actionbar_compat layout: home logo, optional dropdown spinner, title and
 * action item buttons.
 */
public class ActionBarHelperBase extends ActionBarHelper {
    private static final String MENU_ATTR_ID = "id";
    private static final String MENU_ATTR_SHOW_AS_ACTION = "showAsAction";
    private static final String MENU_RES_NAMESPACE = "http://schemas.android.com/apk/res/android";

    /**
     * Grows with every menu inflated through WrappedMenuInflater and is never cleared. As a set,
     * it stores repeated IDs once.
     */
    protected Set<Integer> mActionItemIds = new HashSet<Integer>();

    private RelativeLayout mSpinner = null;
    TextView mTitleView = null;
    private AutoFlipLogo mLogo;
    int mLogoType;
    

    protected ActionBarHelperBase(Activity activity) {
        super(activity);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Removes the platform title bar, whose place the compat bar takes. The window requires
        // this before content is set.
        mActivity.requestWindowFeature(Window.FEATURE_NO_TITLE);
    }

    @Override
    public void onPostCreate(Bundle savedInstanceState) {
        setupActionBar();
        Resources res = mActivity.getResources();
        // For the no-up-icon type, the whole button area is hidden and no action buttons are
        // built.
        if (mLogoType == res.getInteger(R.integer.action_no_upicon)) {
        	getActionBarCompatMenu().setVisibility(View.GONE);
        } else { 
	        SimpleMenu menu = new SimpleMenu(mActivity);
	        // Passing a fresh SimpleMenu through the activity's own menu callbacks makes the
	        // activity inflate its menu via getMenuInflater. That fills mActionItemIds before the
	        // loop below reads it.
	        mActivity.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
	        mActivity.onPrepareOptionsMenu(menu);
	
	        for (int i = 0; i < menu.size(); i++) {
	            MenuItem item = menu.getItem(i);
	            // Only recorded items become buttons, in menu order. For example, a menu of three
	            // items with one marked ifRoom yields one button.
	            if (mActionItemIds.contains(item.getItemId())) {
	                addActionItemCompatFromMenuItem(item);
	            }
	        }
        }
    }

    private void setupActionBar() {
        ViewGroup actionBarCompat = getActionBarCompatTitle();
        if (actionBarCompat == null) {
            return;
        }
        // Add a "spring" that pushes whatever comes after it to the end of the
        // bar.
        LinearLayout.LayoutParams springLayoutParams = new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT);
        springLayoutParams.weight = 1;

        // The home button shows the logo and is separated
        // from other action items visually.
        SimpleMenu tempMenu = new SimpleMenu(mActivity);
        // The temporary item carries the logo's ID, so a click on it arrives in
        // onOptionsItemSelected as nfl_vzw_logo.
        SimpleMenuItem homeItem = new SimpleMenuItem(tempMenu, com.symerex.client.nfl2010.R.id.nfl_vzw_logo, 0, "");
        homeItem.setIcon(com.symerex.client.nfl2010.R.drawable.ic_home);
        addHomeActionItem(homeItem);

        // Title strip that shows the app name. Given an ID to make it easier to
        // show/hide
        if(mSpinner != null){
        	Log.i("ActionBarHelperBase", "Added mSpinner...");
        	actionBarCompat.addView(mSpinner);
        }
        // The title view is created only once. The ID set below lets showTitle find it again.
        if(mTitleView == null){
        	mTitleView = new TextView(mActivity, null, R.attr.actionbarCompatTitleStyle);
        }
        mTitleView.setId(R.id.navbar_title);
        mTitleView.setLayoutParams(springLayoutParams);
        mTitleView.setText(mActivity.getTitle());
        mTitleView.setTextSize(16);
        mTitleView.setGravity(Gravity.CENTER_VERTICAL);
        mTitleView.setTextColor(mActivity.getResources().getColor(R.color.actionbar_title_color));
        
        actionBarCompat.addView(mTitleView);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Every recorded ID must be present in the menu passed in, because findItem's result is
        // used unchecked. Hiding keeps each action out of the options menu while its bar button
        // remains.
        for (Integer id : mActionItemIds) {
            menu.findItem(id).setVisible(false);
        }
        return true;
    }

    public void addDropDown(RelativeLayout spinner){
        mSpinner = spinner;
    }
    
    public void showTitle(boolean state){
    	final ViewGroup actionBarCompat = getActionBarCompatTitle();
        if (actionBarCompat == null) {
            return;
        }
        if(mTitleView == null){
        	// Falls back to looking up the title by ID when this helper did not create it.
        	mTitleView = (TextView)actionBarCompat.findViewById(R.id.navbar_title);
        }
        mTitleView.setVisibility(state ? View.VISIBLE : View.GONE);
    }

    public void showDropDown(boolean state){
        if(mSpinner != null)
        	mSpinner.setVisibility(state ? View.VISIBLE : View.GONE);
    }
    
    @Override
    protected void onTitleChanged(CharSequence title, int color) {
        if (mTitleView != null) {
            mTitleView.setText(title);
        }
    }

    @Override
    public MenuInflater getMenuInflater(MenuInflater superMenuInflater) {
        return new WrappedMenuInflater(mActivity, superMenuInflater);
    }

    private ViewGroup getActionBarCompatMenu() {
        // Both lookups search mRootView and yield null when the layout lacks the ID.
        return (ViewGroup) mRootView.findViewById(R.id.actionbar_compat_menu_items);
    }

    private ViewGroup getActionBarCompatTitle() {
        return (ViewGroup) mRootView.findViewById(R.id.actionbar_compat_title_items);
    }

    private void addHomeActionItem(MenuItem item) {
    	// Without a logo from setAnimatedView, no home area is built at all.
    	if(mLogo != null){
        	Log.i("ActionBarHelper", "Added mLogo... now");
        	final ViewGroup actionBarTitle = getActionBarCompatTitle();
        	if (actionBarTitle != null) {
            	LinearLayout ll = new LinearLayout(mActivity);
        	    ll.setId(R.id.nfl_vzw_logo);
        		ll.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
        		ll.setOrientation(LinearLayout.HORIZONTAL);
        		ll.setBackgroundResource(R.drawable.home_logo_selector);
        		ll.setGravity(Gravity.CENTER_VERTICAL);
        		ll.setPadding(5, 0, 0, 0);
        		
        		// create a up arrow for all parent actions
        		Resources res = mActivity.getResources();
        		// Only the parent and base types get the back arrow and a click handler, so for
        		// other types the logo area is not clickable. A click sends the home item through
        		// onMenuItemSelected to the activity's onOptionsItemSelected.
        		if (mLogoType == res.getInteger(R.integer.action_parent)
						|| mLogoType == res.getInteger(R.integer.action_base))
        		{
        			ImageView iv = new ImageView(mActivity);
        	        LinearLayout.LayoutParams iconLayoutParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        	        iv.setLayoutParams(iconLayoutParams);
        	        iv.setPadding(0, 0, 5, 0);
        	        iv.setImageDrawable(res.getDrawable(R.drawable.btn_backarrow));
        	        ll.setClickable(true);

        			ll.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                    	mActivity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, item);
                    }
        			});
        			ll.addView(iv);
        		}
        		ll.addView(mLogo);
        		actionBarTitle.addView(ll);
        	}
        } else {
    		Log.i("ActionBarHelper", "mLogo is null... now");
        }
    }

    private View addActionItemCompatFromMenuItem(final MenuItem item) {
        ViewGroup actionBarMenu = getActionBarCompatMenu();
        if (actionBarMenu == null) {
            return null;
        }

        // Create the button
        ImageButton actionButton;
        // The live TV item gets an IdleTimerButton and every other item a plain ImageButton, both
        // styled by actionbarCompatItemStyle.
        if (item.getItemId() == R.id.nav_live_tv_btn) {
            actionButton = new IdleTimerButton(mActivity, null, R.attr.actionbarCompatItemStyle);
        } else {
            actionButton = new ImageButton(mActivity, null, R.attr.actionbarCompatItemStyle);
        }
        actionButton.setLayoutParams(new ViewGroup.LayoutParams(
                (int) mActivity.getResources().getDimension(com.symerex.client.nfl2010.R.dimen.actionbar_compat_button_width), ViewGroup.LayoutParams.MATCH_PARENT));
        actionButton.setImageDrawable(item.getIcon());
        actionButton.setScaleType(ImageView.ScaleType.CENTER);
        actionButton.setContentDescription(item.getTitle());
        actionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            	System.out.println("*****Action bar button onClick");
                // The click goes through the activity's standard menu dispatch, so the bar button
                // and the menu item share the same onOptionsItemSelected handling.
                mActivity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, item);
            }
        });

        // Add button to the action bar
        actionButton.setId(item.getItemId());
        actionBarMenu.addView(actionButton);
        return actionButton;
    }

    @Override
    protected void setAnimatedView(AutoFlipLogo view, int logoType) {
        // Stores the values that onPostCreate and addHomeActionItem read. Setting them after
        // onPostCreate does not change a bar already built.
        mLogo = view;    
        mLogoType = logoType;
    }
    
    /**
     * Our own special menu inflater. The idea is that it basically intercepts
     * calls to clients' inflate methods and parses the menu resource in order
     * to check whether items to be shown are marked with
     * showAsAction="ifRoom|always".
     * 
     */
    private class WrappedMenuInflater extends MenuInflater {

        MenuInflater mInflater;

        public WrappedMenuInflater(Context context, MenuInflater inflater) {
            super(context);
            mInflater = inflater;
        }

        @Override
        public void inflate(int menuRes, Menu menu) {
            // Parsing first records the IDs before the items reach the menu and before
            // onPostCreate reads the set.
            loadActionBarMetadata(menuRes);
            mInflater.inflate(menuRes, menu);
        }

        private void loadActionBarMetadata(int menuResId) {
            XmlResourceParser parser = null;
            try {
                parser = mActivity.getResources().getXml(menuResId);
                int eventType = parser.getEventType();
                int itemId = 0;
                int showAsAction = 0;
                boolean eof = false;

                while (!eof) {
                    switch (eventType) {
                        case XmlPullParser.END_DOCUMENT:
                            eof = true;
                            break;
                        case XmlPullParser.START_TAG:
                            if (parser.getName().equals("item")) {
                                // Items without an android:id resource are skipped. The break
                                // leaves only the switch, so parsing goes on.
                                itemId = parser.getAttributeResourceValue(MENU_RES_NAMESPACE, MENU_ATTR_ID, 0);
                                if (itemId == 0) {
                                    break;
                                }
                                showAsAction = parser.getAttributeIntValue(MENU_RES_NAMESPACE, MENU_ATTR_SHOW_AS_ACTION, -1);
                                // The comparison is by equality, so only exactly ifRoom (1) or
                                // always (2) qualifies. A combined value such as ifRoom|withText,
                                // which is 5, is not recorded.
                                if (showAsAction == MenuItem.SHOW_AS_ACTION_ALWAYS || showAsAction == MenuItem.SHOW_AS_ACTION_IF_ROOM) {
                                    mActionItemIds.add(itemId);
                                }
                            }
                            // Add more attributes to parse here
                            break;
                    }
                    eventType = parser.next();
                }
            } catch (XmlPullParserException e) {
                // Parse failures surface as InflateException, and the finally block closes the
                // parser on every path.
                throw new InflateException("Error inflating menu XML", e);
            } catch (IOException e) {
                throw new InflateException("Error inflating menu XML", e);
            } finally {
                if (parser != null) {
                    parser.close();
                }
            }
        }
    }
}
