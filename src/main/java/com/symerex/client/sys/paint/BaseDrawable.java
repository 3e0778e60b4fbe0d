package com.symerex.client.sys.paint;

import com.symerex.client.sys.Drawable;
import com.symerex.client.sys.Paint;

/**
 * Maintains the dirty region and other drawing state of a surface.
 * */
public class BaseDrawable implements Drawable
{
	public static interface ScreenImpl
	{
		public void invokeLater(Runnable r);
		public void mobiRequestRepaint(int x, int y, int w, int h);
		public void mobiSetBaseScreen(BaseScreen screen);
		public void mobiMakeCurrent();
	}
	/**
	 * Regions requested for painting that have never been painted.
	 * */
	Rect dirty;
	int height;
	/**
	 * The union of the regions provided for animation, merged into the
	 * region returned from animateRegion().
	 * */
	Rect motion = new Rect();
	Paint.PaintOp root;
	public final ScreenImpl surface;
	int width;
	int lastVarsTime;
	boolean visible;
	
	public BaseDrawable(ScreenImpl surface) {
		this.surface = surface;
	}

	/**
	 * Call when the region on the drawable indicated by the given rectangle
	 * will now show the PaintOp previously provided with setRoot(). When the
	 * processing performed in BasePaint.animateStep() is completed,
	 * mobiRequestRepaint() is called for the returned region. Returns
	 * the dirty region.
	 * */
	public synchronized Rect animateRegion(int varsTime, Rect motion, Rect vr)
	{
		Rect dirty;

		// A newer setvars time means any value may have changed. The whole surface becomes dirty
		// and motion keeps accumulating.
		if (varsTime > lastVarsTime)
		{
			dirty = this.dirty = new Rect(0, 0, this.width, this.height);
			this.motion.union(motion);
			lastVarsTime = varsTime;
		}
		else
		{
			// Otherwise dirty becomes old dirty plus previous motion plus this cycle's motion. An
			// area that moved last cycle is repainted once more where the content left.
			dirty = this.dirty;
			Rect allMotion = this.motion;
			allMotion.union(motion);
			dirty.union(allMotion);
			// The copy returned lets later changes to this.dirty leave the caller's rect alone.
			dirty = new Rect(dirty);
			// Keeps only this cycle's motion for the next union. AnimateContext allocates a new
			// motion rect on each pass.
			this.motion = motion;
		}

		return dirty;
	}

	/**
	 * Call just before a repaint is provided with mobiRequestRepaint().
	 * */
	public synchronized Paint.PaintOp beginPainting(Rect redraw)
	{
		// Whatever remains stays dirty for the next animateRegion.
		dirty.conservativelySubtract(redraw);
		return root;
	}

	public synchronized void endPainting()
	{
	}

	public synchronized int getHeight()
	{
		return height;
	}

	public synchronized int getWidth()
	{
		return width;
	}

	public synchronized void setRoot(Paint.PaintOp root)
	{
		this.root = root;

		// A new root invalidates the whole surface.
		this.dirty = new Rect(0, 0, this.width, this.height);
	}

	public synchronized void setSize(int w, int h)
	{
		// Same size leaves the dirty region alone.
		if (w != this.width || h != this.height)
		{
			this.width = w;
			this.height = h;
			this.dirty = new Rect(0, 0, this.width, this.height);
		}
	}
}
