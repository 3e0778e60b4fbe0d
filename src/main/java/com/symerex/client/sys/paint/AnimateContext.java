/*
 * Walks a paint tree without drawing, measuring which screen area will change as animated values
 * move. Each render call translates its bounds and intersects them with the clip stack. While
 * inside a vars scope where a value is animating, it unions the result into the motion rectangle.
 * It also records the video rectangle, reusing the previous object when unchanged so callers can
 * detect a move by reference. initState must run before each traversal to reset translation, clip
 * and animation state.
 */
package com.symerex.client.sys.paint;

import com.symerex.client.sys.Paint;

public class AnimateContext extends PaintContext
{
	private final ClipStack clipStack = new ClipStack();
	private final BasePaint paint;
	private Rect motion;
	private Rect videoRect;
	private Rect prevVideoRect;
	private boolean hasAnimation;
	private int varsDepth;
	/**
	 * Vars depth at which the first animating value was found, or Integer.MAX_VALUE when none;
	 * anything drawn at that depth or deeper counts as motion.
	 */
	private int animatingAtDepth;
	private int animTime;
	private int tx;
	private int ty;

	public AnimateContext(BasePaint paint) {
		this.paint = paint;
	}

	private final boolean isAnimating() {
		return varsDepth >= animatingAtDepth;
	}

	public boolean beginClip(int x, int y, int w, int h) {
		return clipStack.pushIntersectXYWH(x + tx, y + ty, w, h);
	}

	public void beginVars() {
		varsDepth++;
	}

	public void endClip() {
		clipStack.pop();
	}

	public void endVars() {
		varsDepth--;
		// Leaving the scope that started the animation stops motion tracking, so sibling content
		// drawn afterwards is not counted; a later updateVar can start it again.
		if (animatingAtDepth > varsDepth) animatingAtDepth = Integer.MAX_VALUE;
	}

	public void finished() {
	}

	public Rect getClipBounds()
	{ return clipStack.top(); }

	public Rect getMotionRect() { return motion; }
	public int getTranslateX() { return tx; }
	public int getTranslateY() { return ty; }
	public Rect getVideoRect() { return videoRect; }
	public boolean hasAnimation() { return hasAnimation; }

	void initState(int animTime, Rect rect, int w, int h) {
		// Subtracting the current translation returns it to zero before the new traversal.
		translate(-tx, -ty);

		videoRect = null;
		this.animTime = animTime;
		prevVideoRect = rect;
		motion = new Rect();
		clipStack.init(0, 0, w, h);

		hasAnimation = false;
		varsDepth = 0;
		animatingAtDepth = Integer.MAX_VALUE;
	}

	public void renderFill(int c, int x, int y, int w, int h) {
		if (isAnimating())
		{
			// The push and pop only intersect the fill with the current clip; the popped rectangle
			// is its visible part.
			clipStack.pushIntersectXYWH(x + tx, y + ty, w, h);
			motion.union(clipStack.pop());
		}
	}

	public void renderImage(Object o, int x, int y) {
		if (isAnimating())
		{
			clipStack.pushIntersectXYWH(x + tx, y + ty,
				paint.getImageWidth(o), paint.getImageHeight(o));
			motion.union(clipStack.pop());
		}
	}

	public void renderText(Paint.SysFont f, int x, int y, String s, int a, int b)
	{
		// Text bounds are not measured, so the whole current clip is taken as the text's motion.
		if (isAnimating()) motion.union(clipStack.top());
	}

	public void renderVideo(int x, int y, int width, int height)
	{
		x += tx;
		y += ty;

		int right = x + width;
		int bottom = y + height;

		if (prevVideoRect != null &&
				x == prevVideoRect.left && y == prevVideoRect.top &&
				right == prevVideoRect.right && bottom == prevVideoRect.bottom)
		{
			// Keeping the same object when nothing moved lets BasePaint.run compare video
			// rectangles by reference.
			videoRect = prevVideoRect;
		}
		else
		{
			videoRect = new Rect(x, y, right, bottom);
		}

		if (isAnimating())
		{
			clipStack.pushIntersectXYWH(x, y, width, height);
			motion.union(clipStack.pop());
		}
	}

	public void setTranslation(int dx, int dy)
	{
		tx = dx;
		ty = dy;
	}

	public void translate(int dx, int dy)
	{
		tx += dx;
		ty += dy;
	}

	public final boolean traverseVars()
	{ return true; }

	public void updateVar(MetadataValue out, int idx, Paint.Param param)
	{
		synchronized (param) {
			Paint.Value val = param.get();

			// Only the first animating value sets the depth; later ones inside it leave it
			// unchanged until endVars leaves that scope.
			if (val.update(animTime) && animatingAtDepth == Integer.MAX_VALUE) {
				hasAnimation = true;
				animatingAtDepth = varsDepth;
			}
			out.set(idx, val.value());
		}
	}
}
