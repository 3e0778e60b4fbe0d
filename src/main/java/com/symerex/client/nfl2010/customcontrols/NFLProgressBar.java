/*
 * A progress bar whose fill color can be set once through property 18. That replaces the progress
 * layer of its inflated layer drawable with a rounded bar in the given color.
 */
package com.symerex.client.nfl2010.customcontrols;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.ProgressBar;

import com.symerex.client.ui.UiCustomView;

public class NFLProgressBar extends ProgressBar implements UiCustomView{

	private UiCustomViewDelegate delegate = null;
	private LayerDrawable layerDrawable = null;
	private boolean colorSet = false;
	
	public NFLProgressBar(Context context) {
		super(context);
	}
	
	public NFLProgressBar(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public NFLProgressBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);		
	}

	@Override
	public Object getProperty(int attributeid) {
		return null;
	}
	
	@Override
	protected void onFinishInflate() {
		// The progress drawable must be a LayerDrawable, or the cast fails. It is captured only
		// here, so a bar built in code without inflation keeps null and ignores color requests.
		layerDrawable = (LayerDrawable) getProgressDrawable();
	}
	
	@Override
	public void setDelegate(UiCustomViewDelegate delegate) {
		this.delegate = delegate;		
	}

	@Override
	public boolean setProperty(int attributeid, Object value) {
		boolean retval = false;
		
		switch (attributeid) {
		case 18: // progress color
			try {
				if (value != null && (layerDrawable != null) && !colorSet) {
					// The flag is set before parsing, so even a failed attempt blocks later ones.
					colorSet = true;
					float[] roundedCorners = new float[] { 0.67f, 0.67f,
							0.67f, 0.67f, 0.67f, 0.67f, 0.67f, 0.67f };
					ShapeDrawable pgDrawable = new ShapeDrawable(
							new RoundRectShape(roundedCorners, null, null));
					
					pgDrawable.getPaint().setColor(Color.parseColor(value.toString()));
					// Clipping horizontally from the left shows a width in proportion to the level
					// that ProgressBar sets from its progress.
					ClipDrawable clip = new ClipDrawable(pgDrawable, Gravity.LEFT,
							ClipDrawable.HORIZONTAL);

					// This returns false when there is no layer with the progress id, and the
					// method then returns false too.
					if (layerDrawable.setDrawableByLayerId(
							android.R.id.progress, clip)) {
						setProgressDrawable(layerDrawable);
						setProgress(0);
					} else {
						return false;
					}
				}
			} catch (Exception e) {
				// Any exception, such as an unparsable color string, makes the method return
				// false.
				return false;
			}
			
			// It also returns true when nothing changed because the value was null, there was no
			// drawable, or a color was already set.
			retval = true;
	     break;
		}

		return retval;
	}
}
