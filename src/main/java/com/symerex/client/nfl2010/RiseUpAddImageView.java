/*
 * Image view that slides vertically when its visibility changes, over 500 ms each way. Becoming
 * visible makes it rise from animHeight below its place to its place. Hiding starts a slide
 * downward by animHeight. The distance is read from the first attribute of its styleable.
 */
package com.symerex.client.nfl2010;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;

public class RiseUpAddImageView extends ImageView
{// NO_UCD
    /**
     * Slide distance in pixels; stays 0 when the view is built with only a context.
     */
    float animHeight;

    public RiseUpAddImageView(Context context) {
        super(context);
    }

    public RiseUpAddImageView(Context context, AttributeSet attrs) throws IllegalAccessException {
        this(context, attrs, 0);
    }

    public RiseUpAddImageView(Context context, AttributeSet attrs, int defStyle) throws IllegalAccessException {
        super(context, attrs, defStyle);
        // Dimension at index 0, or 0 when absent; a view declared GONE must give a positive
        // height, else construction throws IllegalAccessException.
        TypedArray tyArray =  context.obtainStyledAttributes(attrs, R.styleable.NFLAnimatedLayout, defStyle, 0) ;
        animHeight  = tyArray.getDimension(0, 0);
        tyArray.recycle();
        if ((GONE == this.getVisibility()) && animHeight <= 0) {
            throw new IllegalAccessException("Animation height is not set for visibility gone");
        }
    }

    @Override
    public void setVisibility(int visibility) {
        // INVISIBLE is handled like GONE, so the view ends up GONE; values other than the three
        // constants are ignored.
        switch (visibility) {
            case VISIBLE:
                super.setVisibility(visibility);
                show();
                break;
            case GONE:
            case INVISIBLE:
                // The downward slide is started before the view is set GONE.
                hide();
                super.setVisibility(GONE);
                break;
        }
    }
    
    private void hide() {
        AnimationSet translateAnimation  = null;
        translateAnimation = new AnimationSet(true);
        final TranslateAnimation innerTranAnim = new TranslateAnimation(0, 0, 0, animHeight);
        innerTranAnim.setDuration(500);
        translateAnimation.addAnimation(innerTranAnim);
        this.startAnimation(translateAnimation);
    }
    
    private void show() {
        AnimationSet translateAnimation  = null;
        translateAnimation = new AnimationSet(true);
        final TranslateAnimation innerTranAnim = new TranslateAnimation(0, 0,animHeight, 0);
        innerTranAnim.setDuration(500);
        translateAnimation.addAnimation(innerTranAnim);
        this.startAnimation(translateAnimation);
    }


}
