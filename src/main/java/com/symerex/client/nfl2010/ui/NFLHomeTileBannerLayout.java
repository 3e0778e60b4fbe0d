/*
 * Relative layout used as a home-screen tile banner that a UiCustomView caller shows or hides
 * through property 2. A change is first reported to the HomeScreen given in setAnimHeight. It is
 * then animated by sliding the layout vertically by mAnimHeight over 500 ms, and the real
 * visibility is applied only when the slide ends. The running AnimationSet is kept in set so
 * isAnimationInProgress can report it, and set is cleared at the end.
 */
package com.symerex.client.nfl2010.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.widget.RelativeLayout;

import com.symerex.client.nfl2010.HomeScreen;
import com.symerex.client.ui.UiCustomView;

public class NFLHomeTileBannerLayout extends RelativeLayout implements
		UiCustomView 
{
	private int mAnimHeight = 0;
	private AnimationSet set;
	private HomeScreen mParent;
	
	public NFLHomeTileBannerLayout(Context context) {
		super(context);

	}
	
	public NFLHomeTileBannerLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public NFLHomeTileBannerLayout(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	public Object getProperty(int attributeid) {
		return null;
	}

	/**
	 * Call this before the banner is toggled. Until then the slide distance is 0, so the animation
	 * does not move the view, and no parent is notified.
	 */
	public void setAnimHeight(int animHeight, HomeScreen parent)
	{
		mAnimHeight = animHeight;
		mParent = parent;
	}
	
	@Override
	public boolean setProperty(int attributeid, Object property) {
		boolean changed = false;
		// attribute 2: banner visibility
		if (attributeid == 2) {
			// The property must be a non-null Boolean. False maps to INVISIBLE, not GONE, so the
			// layout keeps its space.
			int vis = ((Boolean) property) ? View.VISIBLE : View.INVISIBLE;
			int currState = getVisibility();
			
			// Only proceed if the state has changed
			if (vis != currState)
			{
				if(mParent != null)
					mParent.setTileBannerOffset(vis);

				setBannerVisibility(vis);
				changed = true;
			}
		} 
		return changed;
	}

	public boolean isAnimationInProgress(){
		boolean ret = false;
		if (set != null) {
			boolean started = set.hasStarted();
			boolean ended = set.hasEnded();
			if(started == true && ended == false){
				ret = true;
			}
		} 
		return ret;
	}
	
	public void setBannerVisibility(final int state)
	{
		if(state != getVisibility()){
			set = new AnimationSet(true);
			// With mAnimHeight 80, showing slides from 80 below into place at 0, and hiding slides
			// from 0 down to 80. Fill-after is false, so the offset is dropped when the set ends.
			TranslateAnimation trans = new TranslateAnimation(0, 0, (state == View.VISIBLE ? mAnimHeight : 0), (state == View.VISIBLE ? 0 : mAnimHeight));
			trans.setDuration(500);
			set.setFillAfter(false);
			set.addAnimation(trans);
			this.startAnimation(set);
			set.setAnimationListener(new Animation.AnimationListener()
			{
			    public void onAnimationStart(Animation animation)
			    {}
			    public void onAnimationRepeat(Animation animation){}
			
			    // Visibility is still the pre-animation value here, so the requested state is
			    // applied now. Clearing set makes isAnimationInProgress return false.
			    public void onAnimationEnd(Animation animation)
			    {
			    	NFLHomeTileBannerLayout.super.setVisibility(state);
			    	set = null;
			    
			    }
			});
		}
	}

	@Override
	public void setDelegate(UiCustomViewDelegate delegate) {
		
	}
}
