package com.symerex.client.nfl2010.ui.animation;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * Animates a view's layout height between 0 and height: down to 0 when down is false, up from 0
 * when it is true. A view that is an AnimationListener is told when the animation starts and ends.
 */
public class NFLDropDownAnimation extends Animation {
	private final View mView;
	private final float mHeight;
	private final boolean mDown;

	public NFLDropDownAnimation(View view, float height, boolean down) {
		mView = view;
		mHeight = height;
		mDown = down;
		setDuration(500);
		if (view instanceof AnimationListener)
			setAnimationListener((AnimationListener) view);
	}

	@Override
	protected void applyTransformation(float interpolatedTime, Transformation t) {
		final float fraction = mDown ? interpolatedTime : 1 - interpolatedTime;
		mView.getLayoutParams().height = (int) (mHeight * fraction);
		mView.requestLayout();
	}

	@Override
	public boolean willChangeBounds() {
		return true;
	}
}
