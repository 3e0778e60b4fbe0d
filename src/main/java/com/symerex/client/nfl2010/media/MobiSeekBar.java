/*
 * Draws a horizontal seek bar from a layered track drawable and a thumb, and keeps the thumb
 * inside a window running from minWindow to maxWindow within the min to max range. The constructor
 * reads styled attributes, replaces bitmap layers with tiled shapes, and sets the window layer
 * levels through updateWindow. External code reads and writes min, max, position and the window
 * through numeric property ids. A drag moves position and the window end together, setProgress
 * clamps the value to the window, and setThumbPos turns the fraction into thumb bounds. On release
 * the delegate receives the final position.
 */
package com.symerex.client.nfl2010.media;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.graphics.drawable.shapes.Shape;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;

import com.symerex.client.nfl2010.R;
import com.symerex.client.ui.UiCustomView;

public class MobiSeekBar extends View implements
		com.symerex.client.ui.UiCustomView {

	private Drawable thumb; // the handle that selects position
	private Drawable progressDrawable; // progress drawable

	public static final int MAX_LEVEL = 10000; // maximum drawable level

	private int maxHeight; // not used, bar height override, not yet implemented
	private int max; // maximum value
	private int min; // minimum value
	private int position; // the current position of the handle
	private int maxWindow; // end of the available window
	private int minWindow; // beginning of the available window

	private int minHeight; // minimum bar height

	private boolean userDragging; // true while the user drags the thumb

	public MobiSeekBar(Context context) {
		this(context, null);
	}

	public MobiSeekBar(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	/**
	 * Parse the attributes, set the drawables and the remaining properties
	 */
	public MobiSeekBar(Context context, AttributeSet attrs, int defStyle)

	{
		super(context, attrs, defStyle);
		// The case labels are indices into the SeekBarAttr array. Attributes that are not given
		// never reach the switch, so their fields keep zero or null.
		TypedArray a = context.obtainStyledAttributes(attrs,
				R.styleable.SeekBarAttr, defStyle, R.style.Seek_Bar);
		final int N = a.getIndexCount();

		for (int i = 0; i < N; i++) {
			int attr = a.getIndex(i);
			switch (attr) {
			case 0: { // max height
				maxHeight = a.getDimensionPixelSize(attr, 20);
				break;
			}
			case 1: { // max
				max = a.getInt(attr, 100);
				break;
			}
			case 2: { // position
				position = a.getInt(attr, 0);
				break;
			}
			case 3: { // progress drawable
				progressDrawable = a.getDrawable(attr);
				break;
			}
			case 4: { // min height
				minHeight = a.getDimensionPixelSize(attr, 20);
				break;
			}
			case 5: { // thumb
				thumb = a.getDrawable(attr);
				break;
			}
			case 6: { // window end
				maxWindow = a.getInt(attr, 100);
				break;
			}
			case 7: { // window begin
				minWindow = a.getInt(attr, 0);
				break;
			}
			}
		}

		if (null != progressDrawable) {
			// The window and unavailable layers get wrapped in horizontal clip drawables, so their
			// level sets how much of each shows from the left.
			progressDrawable = tileify(progressDrawable, false);
		}

		progressDrawable.setCallback(this);
		thumb.setCallback(this);

		a.recycle();

		// Padding is cached once here, and drawing, measuring and touch mapping all use these
		// copies rather than the live padding.
		mPaddingBottom = getPaddingBottom();
		mPaddingTop = getPaddingTop();
		mPaddingLeft = getPaddingLeft();
		mPaddingRight = getPaddingRight();

		// for design time preview
		if (isInEditMode()) {
			max = 100;
			maxWindow = 90;
			minWindow = 20;
			position = 50;
		}
		updateWindow(); // updates the background
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

		Drawable d = progressDrawable;
		int dw = 0;
		int dh = 0;
		if (d != null) {
			dw = Math.max(0, d.getIntrinsicWidth());
			// Height is the larger of minHeight and the thumb height. The thumb width is added to
			// the width so the thumb can overhang both track ends.
			dh = Math.max(minHeight, thumb.getIntrinsicHeight());

		}
		dw += mPaddingLeft + mPaddingRight + thumb.getIntrinsicWidth();
		dh += mPaddingTop + mPaddingBottom;
		setMeasuredDimension(resolveSize(dw, widthMeasureSpec),
				resolveSize(dh, heightMeasureSpec));
	}

	private int mPaddingTop;
	private int mPaddingBottom;
	private int mPaddingLeft;
	private int mPaddingRight;

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {

		// The track is inset by half a thumb on each side and centred vertically at minHeight. For
		// example, with a height of 40, no padding and minHeight 20, the track spans from 10 to
		// 30.
		final int availableWidth = w - mPaddingRight - mPaddingLeft;
		final int availableHeight = h - mPaddingBottom - mPaddingTop;

		int trackTop = 0;
		if (minHeight > 0) {
			trackTop = (availableHeight - minHeight) / 2;
		}
		int trackBottom = availableHeight - trackTop;

		int paddedTrackLeft = 0 + thumb.getIntrinsicWidth() / 2;
		int paddedTrackRight = availableWidth - thumb.getIntrinsicWidth() / 2;

		Drawable d = progressDrawable;
		if (d != null) {
			d.setBounds(paddedTrackLeft, trackTop, paddedTrackRight,
					trackBottom);
		}

		if (thumb != null) {
			// The thumb pixel position depends on the width, so it is recomputed after every
			// resize.
			setProgress(position - min, false);
		}
	}

	@Override
	protected void drawableStateChanged() {
		super.drawableStateChanged();
		{
			// This mirrors the pressed state set in onTouchEvent onto the thumb so it can show a
			// pressed look.
			if (thumb != null && thumb.isStateful()) {
				int[] state = getDrawableState();
				thumb.setState(state);
			}
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		Drawable d = (progressDrawable);
		if (d != null) {
			canvas.save();
			// The bounds of both drawables are computed without padding, so each draw is shifted
			// by the cached padding.
			canvas.translate(mPaddingLeft, mPaddingTop);
			d.draw(canvas);
			canvas.restore();
		}

		if (thumb != null) {
			canvas.save();

			// Translate the padding
			canvas.translate(mPaddingLeft, mPaddingTop);
			thumb.draw(canvas);
			canvas.restore();
		}
	}

	// ////////////////////////////////////////////
	public Object getProperty(int attributeid) {
		// Only ids 6, 7 and 8 are readable; any other id returns null.
		Object value = null;
		switch (attributeid) {
		case 6: // min
			value = (Integer) min;
			break;

		case 7: // max
			value = (Integer) max;
			break;

		case 8: // position
			value = (Integer) position;
			break;
		}
		return value;
	}

	private UiCustomView.UiCustomViewDelegate customViewDelegate = null;

	public void setDelegate(UiCustomView.UiCustomViewDelegate delegate) {
		customViewDelegate = delegate;
	}

	/**
	 * Values are taken as Number, and unknown ids return false. A position update moves the thumb
	 * only while no drag is in progress, so a feed from outside does not fight the finger.
	 */
	public boolean setProperty(int attributeid, Object value) {
		boolean updated = true;
		switch (attributeid) {
		case 6: // min
			min = ((Number) value).intValue();
			updateWindow();
			break;

		case 7: // max
			max = ((Number) value).intValue();
			updateWindow();
			break;

		case 8: // position
			position = ((Number) value).intValue();

			if (!userDragging) {
				setProgress(position - min, false);
			}
			break;

		case 28: // window begin
			minWindow = ((Number) value).intValue();
			updateWindow();
			break;

		case 29: // window end
			maxWindow = ((Number) value).intValue();
			updateWindow();
			break;

		default:
			updated = false;
		}
		return updated;
	}

	// ////////////////////////////////////////////
	// Background updater methods

	private void updateProgress() {

	}

	private void updateBackround() {

	}

	private void updateWindow() {

		if (progressDrawable instanceof LayerDrawable) {

			// Levels are fractions of the range scaled to MAX_LEVEL. With min 0, max 100,
			// maxWindow 90 and minWindow 20, the window layer gets 9000 and the unavailable layer
			// gets 2000.
			int range = (max - min);
			int m = maxWindow - min;
			int n = minWindow - min;

			LayerDrawable bar = (LayerDrawable) progressDrawable;
			Drawable video = bar.findDrawableByLayerId(R.id.window);
			float portion = m / (float) range;
			video.setLevel((int) (portion * MAX_LEVEL));

			Drawable trimming = bar.findDrawableByLayerId(R.id.unavailable);
			portion = (float) n / range;
			trimming.setLevel((int) (portion * MAX_LEVEL));

			invalidate();
		}

	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		thumb.getBounds();

		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN: {
			// This flag makes setProperty store incoming positions without moving the thumb until
			// the drag ends.
			userDragging = true;
			setPressed(true);
			trackTouchEvent(event);
			break;
		}
		case MotionEvent.ACTION_MOVE: {
			// Stops a scrolling parent from taking the gesture once the finger moves.
			attemptClaimDrag();
			trackTouchEvent(event);
			break;
		}
		case MotionEvent.ACTION_UP: {
			userDragging = false;
			trackTouchEvent(event);
			setPressed(false);
			// The delegate is told only on release, never during moves.
			if (customViewDelegate != null) {
				// TODO change specific to the bounding box of the thumb to trigger seek
				customViewDelegate.onChange(position, max, min);
			}
			invalidate();
			break;
		}
		case MotionEvent.ACTION_CANCEL: {
			// Cancel skips tracking and the delegate, so position keeps the value from the last
			// move.
			userDragging = false;
			setPressed(false);
			invalidate();
			break;
		}
		}
		return true;
	}

	private void trackTouchEvent(MotionEvent event) {
		final int width = getWidth();
		final int available = width - mPaddingLeft - mPaddingRight;
		int x = (int) event.getX();

		float scale;
		float scaleFactor = 0; //0 intended at this code

		// For example, with a width of 200, padding of 10 on each side, x at 100, min 0 and max
		// 100, the scale is 90/180 = 0.5 and position becomes 50.
		if (x < mPaddingLeft) {
			scale = 0.0f;
		} else if (x > width - mPaddingRight) {
			scale = 1.0f;
		} else {
			scale = (float) (x - mPaddingLeft) / (float) available;
		}

		position = (int) (scaleFactor + ((max - min) * scale)) + min;
		// Moving the window end to the touched position means the upper clamp in setProgress
		// cannot hold the thumb back. Only minWindow still limits it.
		maxWindow = position;
		setProgress(position - min, true);
	}

	private void attemptClaimDrag() {
		ViewParent mParent = getParent();
		if (mParent != null) {
			mParent.requestDisallowInterceptTouchEvent(true);
		}
	}

	private void setProgress(int progress, boolean fromUser) {
		// Progress is relative to min. For example, with min 0, minWindow 20 and maxWindow 90, a
		// progress of 95 becomes 90 and a progress of 5 becomes 20.
		if (progress < minWindow - min) {
			progress = minWindow - min; // can't go over
		}
		if (progress > maxWindow - min) {
			progress = maxWindow - min; // can't go over
		}

		final int width = getWidth();

		final float scale = (progress) / (float) (max - min);

		setThumbPos(width, thumb, scale, 0);
	}

	private void setThumbPos(int w, Drawable thumb, float scale, int gap) {
		int available = w - mPaddingLeft - mPaddingRight;
		int thumbWidth = thumb.getIntrinsicWidth();
		int thumbHeight = thumb.getIntrinsicHeight();
		available -= thumbWidth;

		// The thumb width is subtracted first so the thumb stays inside the view. For example,
		// with a width of 200, no padding, a 20-pixel thumb and scale 0.5, the thumb sits at 90.
		int thumbPos = (int) (scale * available);

		int topBound, bottomBound;
		// Integer.MIN_VALUE keeps the thumb's previous vertical bounds. setProgress passes 0, so
		// the thumb top is placed at 0.
		if (gap == Integer.MIN_VALUE) {
			Rect oldBounds = thumb.getBounds();
			topBound = oldBounds.top;
			bottomBound = oldBounds.bottom;
		} else {
			topBound = gap;
			bottomBound = gap + thumbHeight;
		}

		thumb.setBounds(thumbPos, topBound, thumbPos + thumbWidth, bottomBound);

		invalidate();
	}

	// ////////////////////////////
	// Transformers

	private Drawable tileify(Drawable drawable, boolean clip) {

		// This rebuilds the layer list recursively and copies each layer id, so
		// findDrawableByLayerId in updateWindow still finds the window and unavailable layers.
		if (drawable instanceof LayerDrawable) {
			final int N = ((LayerDrawable) drawable).getNumberOfLayers();
			Drawable[] outDrawables = new Drawable[N];

			for (int i = 0; i < N; i++) {
				int id = ((LayerDrawable) drawable).getId(i);
				outDrawables[i] = tileify(((LayerDrawable) drawable)
						.getDrawable(i), (id == R.id.window)
						|| (id == R.id.unavailable));
			}

			LayerDrawable newLayerDrawable = new LayerDrawable(outDrawables);
			for (int i = 0; i < N; i++) {
				newLayerDrawable.setId(i, ((LayerDrawable) drawable).getId(i));
			}

			return newLayerDrawable;

		} else if (drawable instanceof BitmapDrawable) {
			final Bitmap tileBitmap = ((BitmapDrawable) drawable).getBitmap();

			final ShapeDrawable shapeDrawable = new ShapeDrawable(
					getDrawableShape());

			// The bitmap repeats along the bar and clamps vertically.
			BitmapShader bitmapShader = new BitmapShader(tileBitmap,
					Shader.TileMode.REPEAT, Shader.TileMode.CLAMP);
			shapeDrawable.getPaint().setShader(bitmapShader);

			return (clip) ? new ClipDrawable(shapeDrawable, Gravity.LEFT,
					ClipDrawable.HORIZONTAL) : shapeDrawable;

		}

		return drawable;
	}

	Shape getDrawableShape() {
		// Eight radii give an x and y value of 5 pixels for each of the four corners, and the
		// shape has no inner cut-out.
		float[] roundedCorners = new float[] { 5, 5, 5, 5, 5, 5, 5, 5 };
		return new RoundRectShape(roundedCorners, null, null);
	}
}
