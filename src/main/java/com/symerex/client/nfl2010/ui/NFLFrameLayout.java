/*
 * Frame layout that animates its visibility changes. The expanded height comes from the
 * NFLAnimatedLayout styled attribute. Showing writes that height into the layout params and plays
 * a 500 ms vertical scale from zero. Hiding plays an NFLDropDownAnimation when the current height
 * is non-zero. VISIBLE and other values reach the superclass at once, while GONE is applied only
 * from onAnimationEnd, using the stored mViewVisibility.
 */
package com.symerex.client.nfl2010.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.FrameLayout;

import com.symerex.client.nfl2010.R;
import com.symerex.client.nfl2010.ui.animation.NFLDropDownAnimation;

public class NFLFrameLayout extends FrameLayout implements Animation.AnimationListener
{
	float animHeight;
	int mViewVisibility;
	boolean down;
	
	public int getAnimHeight(){
		return (int)animHeight;
	}
	
	public NFLFrameLayout(Context context) {
		super(context);
	}

	public NFLFrameLayout(Context context, AttributeSet attrs) throws IllegalAccessException
	{
		this(context, attrs, 0);
	}
	
	public NFLFrameLayout(Context context, AttributeSet attrs, int defStyle) throws IllegalAccessException 
	{
		super(context, attrs, defStyle);
		
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.NFLAnimatedLayout, defStyle, 0);
		
		animHeight = a.getDimension(0, 0);
		a.recycle();
		if(View.GONE == getVisibility())
		{
			if(animHeight <= 0)
				throw new IllegalAccessException("Animation height is not set for visibility gone");
		}
	}

	@Override
	public void setVisibility(int visibility) {
		
		if(visibility == View.GONE)
		{
			// A height of 0 means the layout is already collapsed, so no second drop-down is
			// started. In both cases the superclass visibility is left unchanged here.
			if(getLayoutParams().height != 0)
				startAnimation( new NFLDropDownAnimation(this, animHeight, false));
		}
		else if(visibility == View.VISIBLE)
		{
			// The cast truncates the pixel dimension; for example, 48.7 becomes 48.
			getLayoutParams().height = (int) animHeight;
			ScaleAnimation slideDown = new ScaleAnimation (1, 1, 0, 1);
			slideDown.setFillAfter(true);
			slideDown.setDuration(500);
			this.startAnimation(slideDown);
			super.setVisibility(visibility);
		}
		else
		{
			super.setVisibility(visibility);
		}
		mViewVisibility = visibility;
	}

	@Override
	public void onAnimationEnd(Animation arg0) {
		super.setVisibility(mViewVisibility);
	}

	@Override
	public void onAnimationRepeat(Animation arg0) {
		
	}

	@Override
	public void onAnimationStart(Animation arg0) {
		
	}
}
