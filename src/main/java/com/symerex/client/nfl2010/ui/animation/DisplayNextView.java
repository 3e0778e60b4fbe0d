package com.symerex.client.nfl2010.ui.animation;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;

/**
 * Ends the first half of a logo flip: once the container is edge-on it swaps the front and rear
 * images and turns the container the rest of the way back to face the viewer.
 */
public class DisplayNextView implements Animation.AnimationListener {
	private final boolean mIsFirst;
	private final ImageView mFront;
	private final ImageView mRear;
	private final View mContainer;

	/**
	 * @param isFirst true for the flip from front to rear (0 to 90 degrees), false for the flip
	 *            back (0 to -90 degrees).
	 */
	public DisplayNextView(boolean isFirst, ImageView front, ImageView rear, View container) {
		mIsFirst = isFirst;
		mFront = front;
		mRear = rear;
		mContainer = container;
	}

	public void onAnimationStart(Animation animation) {
	}

	public void onAnimationEnd(Animation animation) {
		// Posted, because the container must not start a new animation while it is still drawing
		// the one that just ended.
		mContainer.post(new Runnable() {
			public void run() {
				final float centerX = mContainer.getWidth() / 2.0f;
				final float centerY = mContainer.getHeight() / 2.0f;
				Flip3dAnimation rotation;
				if (mIsFirst) {
					mFront.setVisibility(View.GONE);
					mRear.setVisibility(View.VISIBLE);
					rotation = new Flip3dAnimation(-90, 0, centerX, centerY);
				} else {
					mRear.setVisibility(View.GONE);
					mFront.setVisibility(View.VISIBLE);
					rotation = new Flip3dAnimation(90, 0, centerX, centerY);
				}
				rotation.setDuration(500);
				rotation.setFillAfter(true);
				rotation.setInterpolator(new DecelerateInterpolator());
				mContainer.startAnimation(rotation);
			}
		});
	}

	public void onAnimationRepeat(Animation animation) {
	}
}
