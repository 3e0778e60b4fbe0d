/*
 * A playback control overlay that slides in and out. Property 2 arms or disarms it through mState.
 * When armed, onTouch toggles it, and every setVisibility call runs a 500 ms slide; the real
 * visibility change only happens when that slide ends. When disarmed, it hides at once and
 * visibility calls go straight to the view.
 */
package com.symerex.client.nfl2010.customcontrols;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;

import com.symerex.client.ui.UiCustomView;

public class NFLPlaybackControl extends FrameLayout implements UiCustomView {

	private boolean mState = false;
	/**
	 * The slide distance in pixels. It stays 0, meaning no visible movement, until setAnimHeight
	 * is called.
	 */
	private int mAnimHeight = 0;
	
	public NFLPlaybackControl(Context context) {
		super(context);
	}

	public NFLPlaybackControl(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public NFLPlaybackControl(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	public Object getProperty(int attributeid) {
		return null;
	}

	@Override
	public void setDelegate(UiCustomViewDelegate delegate) {
	}

	public void setAnimHeight(int height) {
		mAnimHeight = height;
	}
	
	public boolean setProperty(int uieConst, Object value) {
		boolean retval = false;

		switch (uieConst) {
		case 2: // visibility
			boolean visibility = (Boolean) value;
			// True only arms the control and does not show it; it appears on the next onTouch.
			if(visibility) {
				mState = true;
			} else {
				Log.i("NFLVideoPlayer", "PlaybackControl is set to be invisible from backend");
				mState = false;
				// mState is cleared first, so this hide skips the animation and happens at once.
				this.setVisibility(View.INVISIBLE);
			}
			retval = true;
			break;
		}
		
		return retval;
	}

	public void onTouch() {
		Log.i("NFLVideoPlayer", "PlaybackControl - onTouchEvent ");
		if (mState == true) {
			int controlVisibility = getVisibility();
			// Example: if the control is GONE, a touch slides it in; if it is VISIBLE, the touch
			// slides it out and then sets GONE.
			if (controlVisibility == View.INVISIBLE || controlVisibility == View.GONE)
				setVisibility(View.VISIBLE);
			else
				setVisibility(View.GONE);
		}
	}

	@Override
	public void setVisibility(final int visibility) {
		if (mState == true) {
			AnimationSet animationSet = new AnimationSet(true);
			// Showing slides from mAnimHeight below up to its place; any other value slides from
			// its place down by mAnimHeight. For example, with mAnimHeight 120, showing moves from
			// 120 to 0.
			TranslateAnimation translateAnimation = new TranslateAnimation(0.0f, 0.0f, 
					visibility == View.VISIBLE ? mAnimHeight : 0.0f, visibility == View.VISIBLE ? 0.0f : mAnimHeight);
			translateAnimation.setDuration(500);

			// Fill-after keeps the final offset, so a control sliding out does not jump back
			// before its visibility is applied.
			animationSet.setFillAfter(true);
			animationSet.addAnimation(translateAnimation);

			animationSet.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}

				@Override
				public void onAnimationEnd(Animation animation) {
					// The real visibility changes only here, and it applies the requested value.
					NFLPlaybackControl.super.setVisibility(visibility);
				}
			});

			this.startAnimation(animationSet);
		} else {
			super.setVisibility(visibility);
		}
	}
}
