/*
 * Builds paint operations and animated values, and drives animation cycles. The AnimationTimer
 * thread calls onAnimationTick, which posts this object to a drawable's UI surface when no cycle
 * is already pending. run then replays each drawable's paint tree through the shared
 * AnimateContext, turns the measured motion into dirty regions and requests repaints. setvars and
 * animateDrawable start the timer, and finishedRendering stops it once nothing changed and nothing
 * is animating. The flags they share are guarded by the timer object's lock.
 */
package com.symerex.client.sys.paint;

import com.symerex.client.sys.Callback;
import com.symerex.client.sys.Log;
import com.symerex.client.sys.Paint;
import com.symerex.client.sys.Schedule;
import com.symerex.client.sys.util.WeakHashSet;

import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Vector;

/**
 * This class generates all saved paint metadata. It maintains the animation
 * state of the entire paint system.
 * */
public abstract class BasePaint implements Paint, Callback, Runnable
{
	public static final boolean DEBUG = false;

	public final Log log;
	public final Schedule schedule;
	/**
	 * One context is reused for every drawable, so its motion and hasAnimation results are read
	 * right after each animateStep, before the next one resets them.
	 */
	private final AnimateContext ac;
	private final AnimationTimer at;
	private final ImageDecoder id;
	private volatile BaseScreen mainScreen;
	private final WeakHashSet animatedDrawables;
	// Initialized to true. Set to false once call() shuts animation down.
	private volatile boolean running;
	// Incremented by one for each animation cycle. Protected by the animation
	// timer's lock.
	private volatile int animationCount;
	// True while an animation cycle is pending or running. Protected by a
	// lock on the animation timer.
	private volatile boolean withinAnimationCycle;
	// True if any animation was still running at the end of the previous
	// animation cycle.
	private volatile boolean hasAnimation;
	/**
	 * Set by animateDrawable and cleared at the start of each cycle; while set, finishedRendering
	 * keeps the timer running.
	 */
	private volatile boolean rootWasChanged;
	/**
	 * Set by setvars and cleared at the start of each cycle, where it makes that cycle's time the
	 * new vars time.
	 */
	private volatile boolean setvarsWasCalled;
	/**
	 * Time of the latest cycle that followed a setvars call; animateRegion repaints a whole
	 * drawable when this is newer than the drawable's own last vars time.
	 */
	private int lastVarsChangeTime;

	public BasePaint(Log log, Schedule sched)
	{
		running = true;
		animationCount = 0;
		withinAnimationCycle = false;
		hasAnimation = false;
		rootWasChanged = false;
		setvarsWasCalled = false;
		lastVarsChangeTime = 0;
		this.log = log;
		this.schedule = sched;
		ac = new AnimateContext(this);
		at = new AnimationTimer(this);
		id = new ImageDecoder(this);
		animatedDrawables = new WeakHashSet();
	}

	public void animateDrawable(BaseDrawable drawable) {
		if (drawable == null) throw new IllegalStateException(
			"screen cannot be null");

		synchronized (at) {
			rootWasChanged = true;
			// A BaseScreen replaces the main screen; other drawables are added once to the set of
			// background drawables.
			if (drawable instanceof BaseScreen) {
				mainScreen = (BaseScreen)drawable;
			} else if (!animatedDrawables.contains(drawable)) {
				animatedDrawables.add(drawable);
			}
			at.start();
		}
	}

	public boolean animateStep(int animTime, int prevVarsTime,
			BaseDrawable dst, Rect prevVideoRect) {
		Paint.PaintOp paintOp;
		int w;
		int h;

		// Size and root are copied under the drawable's lock so setSize or setRoot on another
		// thread cannot change them mid-traversal.
		synchronized (dst) {
			w = dst.width;
			h = dst.height;
			paintOp = dst.root;
		}

		ac.initState(animTime, prevVideoRect, w, h);
		try
		{
			paintOp.paint(ac);
		}
		catch (VirtualMachineError vme)
		{
			// A very deep paint tree can overflow the stack; the partial motion gathered so far is
			// still used below.
			log.log("animateStep: likely stack overflow, depth=" + ac.depth);
		}
		finally
		{
			ac.finished();
		}

		// Gives the whole drawable when prevVarsTime is newer than the drawable's last vars time,
		// otherwise its remaining dirty area plus the motion.
		Rect dirty = dst.animateRegion(prevVarsTime, ac.getMotionRect(),
				ac.getVideoRect());

		boolean requestedRepaint = false;
		// A repaint is requested only when something changed, so a still frame costs no redraw.
		if (dirty != null && !dirty.empty())
		{
			requestedRepaint = true;
			dst.surface.mobiRequestRepaint(
				dirty.left, dirty.top, dirty.width(), dirty.height());
		}

		return requestedRepaint;
	}

	public boolean beginRendering() {
		return false;
	}

	public Paint.Value bezier(int deg, int[][] points) {
		return new BezierSpline(deg, points);
	}

	public void call(Object args[]) {
		running = false;
		at.shutdown();
	}

	public MetadataValue clip(Paint.PaintOp op, int x, int y, int w, int h) {
		return new ClipPaintOp(op, x, y, w, h);
	}

	public Paint.Value constant(int value) {
		return new ConstValue(value);
	}

	public void decode(byte[] b, int s, int l, Paint.DecodeCallback c) {
		id.queue(b, s, l, c);
	}

	public MetadataValue fill(int rgb, int x, int y, int w, int h)
	{
		return new FillPaintOp(rgb, x, y, w, h);
	}

	public abstract SysFont font(String face, int style, int unit, int size);

	public abstract SysFont font(
		String face, int style, int unit, int size, float scaleX);

	public void finishedRendering() {
		synchronized (at) {
			// The timer stops only after a cycle with no running animation, no root change and no
			// setvars since that cycle began.
			if (!hasAnimation && !rootWasChanged && !setvarsWasCalled) {
				at.stop();
			}
		}
	}

	public abstract int getImageHeight(Object image);
	public abstract int getImageWidth(Object image);

	public int[] getvars(Paint.Param[] params) {
		int[] vals = new int[params.length];

		synchronized (at) {
			// Values are sampled at the last tick time while animating, otherwise at the current
			// application time.
			BaseParam.g_animTime = at.getSetVarsTime();

			int len = vals.length;
			for (int i = 0; i < len; i++)
				synchronized (params[i]) {
					Paint.Value val = params[i].get();

					val.update(BaseParam.g_animTime);
					vals[i] = val.value();
				}
		}

		return vals;
	}

	public Paint.PaintOp glyph(Paint.PaintOp op, int sx, int sy,
		int tx, int ty, int dx, int dy, int w, int h)
	{
		return new GlyphPaintOp(op, sx, sy, tx, ty, dx, dy, w, h);
	}

	public MetadataValue image(Object image) {
		return new ImgPaintOp(image);
	}

	public MetadataValue list(Vector paintOps)
	{
		return new ListPaintOp(paintOps);
	}

	public abstract Object loadImage(InputStream is) throws IOException;
	public abstract Paint.Buffer newbuffer(int width, int height);

	public Paint.PaintOp ninepatch(Paint.PaintOp op,
		int i1, int i2, int i3, int i4, int w, int h, int p)
	{
		return new NinepatchPaintOp(op, i1, i2, i3, i4, w, h, p);
	}

	/**
	 * This method is called by the animation thread. It posts this object
	 * to the UI thread, if an animation cycle is not already pending.
	 * */
	void onAnimationTick()
	{
		BaseDrawable drawable = null;

		// With no main screen, any background drawable's surface is used to post the cycle; an
		// empty set is an error.
		if (null == mainScreen)
		{
			drawable = (BaseDrawable)animatedDrawables.choose();

			if (null == drawable)
			{
				throw new IllegalStateException(
					"animation tick cannot occur on null screen");
			}
		}

		synchronized (at)
		{
			// Ticks that arrive while a cycle is pending are dropped, so a slow UI thread skips
			// frames instead of queueing them.
			if (withinAnimationCycle) return;

			withinAnimationCycle = true;
		}

		if (null != mainScreen)
		{
			mainScreen.surface.invokeLater(this);
		}
		else
		{
			drawable.surface.invokeLater(this);
		}
	}

	/**
	 * Runs on the UI thread as posted by onAnimationTick(). Animates the
	 * main screen and each of the background drawables.
	 * */
	public void run()
	{
		// Read once into a local so a concurrent animateDrawable cannot swap the screen partway
		// through the cycle.
		BaseScreen mainScreen = this.mainScreen;

		// After call() shuts animation down, a run that was already posted only stops the timer.
		if (!running) {
			at.stop();
			return;
		}

		synchronized (at)
		{
			withinAnimationCycle = true;
			animationCount++;
		}

		try {
			int animTime, prevVarsTime;
			Rect prevVideoRect = null;

			synchronized (at)
			{
				animTime = at.getAnimationTime();
				BaseParam.g_animTime = animTime;
				// After setvars, this cycle's time becomes the vars time: with a drawable last
				// repainted for vars at 1000 and this cycle at 1033, 1033 is newer, so the whole
				// drawable is dirtied once.
				if (setvarsWasCalled)
				{
					prevVarsTime = lastVarsChangeTime = animTime;
				}
				else
				{
					prevVarsTime = lastVarsChangeTime;
				}

				setvarsWasCalled = false;
				rootWasChanged = false;
			}

			if (null != mainScreen)
			{
				prevVideoRect = mainScreen.getVideoRect();
				animateStep(animTime, prevVarsTime, mainScreen, prevVideoRect);
				hasAnimation = ac.hasAnimation();

	    		Rect newVideoRect = mainScreen.getVideoRect();
	    		// The reference test works because AnimateContext reuses the previous rectangle
	    		// when the video has not moved, so the media is told only about a new position.
	    		if (prevVideoRect != newVideoRect && null != mainScreen.media)
	    		{
	    			mainScreen.media.setVideoRect(newVideoRect);
	    		}
			}
			else
			{
				hasAnimation = false;
			}

			//- Animate each of the background screens.
			{
				Enumeration e = animatedDrawables.elements();

				while (e.hasMoreElements())
				{
					BaseDrawable drawable = (BaseDrawable)e.nextElement();
					animateStep(animTime, prevVarsTime, drawable, null);
					// OR-ing keeps hasAnimation true if any drawable is still animating.
					hasAnimation |= ac.hasAnimation();
				}
			}
		} catch (Throwable t) {
			log.log("animation thread: " + t);
		} finally {
			synchronized (at)
			{
				// Cleared in finally so a failed cycle does not block every later tick.
				withinAnimationCycle = false;
			}
		}
	}

	public void setvars(Paint.Param[] params, Paint.Value[] vals) {
		synchronized (at)
		{
			// BaseParam.set reads this time so each new value starts its transition from the old
			// value at the same moment.
			BaseParam.g_animTime = at.getSetVarsTime();

			int as = 0;
			int ae = params.length;

			while (as < ae) {
				Paint.Param a;

				// Each param is locked while set, as getvars and AnimateContext.updateVar lock it
				// while reading.
				synchronized (a = params[as]) {
					a.set(vals[as]);
					as++;
				}
			}

			setvarsWasCalled = true;
			// Starting the timer with nothing to animate would make onAnimationTick throw, so it
			// is started only when a drawable exists.
			if (null != mainScreen || null != animatedDrawables.choose())
			{
				at.start();
			}
		}
	}

	public MetadataValue text(SysFont font, String string, int x, int y) {
		// Draws the whole string, characters 0 to its length.
		return text(font, string, x, y, 0, string.length());
	}

	public MetadataValue text(
		SysFont font, String string, int x, int y, int a, int b)
	{
		return new TextPaintOp(font, string, x, y, a, b);
	}

	public PaintOp tile(PaintOp i, int x, int y, int w, int h) {
		return new TilePaintOp(i, x, y, w, h);
	}

	public MetadataValue translate(PaintOp op, int dx, int dy) {
		return new TransPaintOp(op, dx, dy);
	}

	public Paint.Param var(int value) {
		return new BaseParam(value);
	}

	public PaintOp varop(MetadataValue value,
		int[] occurrences, Param[] vars, int length)
	{
		return new VarsPaintOp(value, occurrences, vars, length);
	}

	public PaintOp video(int x, int y, int width, int height) {
		return new VideoPaintOp(x, y, width, height);
	}

}
