/*
 * Custom frame that inflates a two-sided logo and turns it with a 3D rotation around its own
 * center. animateView alternates the direction, turning 0 to 90 degrees on one call and 0 to -90
 * on the next, and hands the current side flag to DisplayNextView as the animation listener.
 * stopAnimation puts the front face back if the last turn left the flag on the rear side. isFirst
 * is the only state shared between these calls.
 */
package com.symerex.client.nfl2010;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.symerex.client.nfl2010.ui.animation.DisplayNextView;
import com.symerex.client.nfl2010.ui.animation.Flip3dAnimation;

public class AutoFlipLogo extends FrameLayout{
	/**
	 * True while the front face is the current side; each animateView call inverts it, and so does
	 * stopAnimation when it acts.
	 */
	private boolean isFirst = true;

	public AutoFlipLogo(Context context, AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater.from(context).inflate(R.layout.flip_logo, this, true);

		// find the back view
		final ImageView rearView = (ImageView)findViewById(R.id.logo_rear);
		// Starts with only the front face visible, matching isFirst being true.
		rearView.setVisibility(View.GONE);
	}
	
	public AutoFlipLogo(Context context) {
        super(context);
        LayoutInflater.from(context).inflate(R.layout.flip_logo, this, true);

        // find the back view
        final ImageView rearView = (ImageView)findViewById(R.id.logo_rear);
        rearView.setVisibility(View.GONE);
    }

	public void animateView(){
		final ImageView finalView = (ImageView)findViewById(R.id.logo_front);
		final ImageView secondView = (ImageView)findViewById(R.id.logo_rear);
		
		if(isFirst){
			// applyRotation reads isFirst before the flag is inverted on the next line, so
			// DisplayNextView receives the side that was current before this turn.
			applyRotation(0, 90, finalView, secondView);
			isFirst = isFirst ? false : true;
		}
		else{
			applyRotation(0, -90, finalView, secondView);
			isFirst = isFirst ? false : true;
		}
	}
	   
	private void applyRotation(float start, float end, ImageView finalView, ImageView secondView) {
		// Find the center of image
        final float centerX = getWidth()/2.0f;
        final float centerY = getHeight()/2.0f;

        // Create a new 3D rotation with the supplied parameter
        // The animation listener is used to trigger the next animation
        final Flip3dAnimation rotation = new Flip3dAnimation(start, end, centerX, centerY);
        rotation.setDuration(500);
        // Keeps the final angle after the 500 ms run instead of snapping back to the start.
        rotation.setFillAfter(true);
        rotation.setInterpolator(new AccelerateInterpolator());
        rotation.setAnimationListener(new DisplayNextView(isFirst,finalView,secondView,this));

        this.startAnimation(rotation);
    }
	
	public void stopAnimation(){
		// Only acts when the rear side is current; it shows the front, hides the rear and resets
		// the flag to true.
		if(isFirst == false){
			final ImageView finalView = (ImageView)findViewById(R.id.logo_front);
	        final ImageView secondView = (ImageView)findViewById(R.id.logo_rear); 
	        
	        secondView.setVisibility(GONE);
	        finalView.setVisibility(VISIBLE);
			isFirst = isFirst ? false : true;
		}
	}
}
