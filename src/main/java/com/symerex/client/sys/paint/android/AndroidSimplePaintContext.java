/*
 * Android canvas renderer without layer handling: every fill, image and text call draws at once.
 * Each draw is clipped against this class's own static clip stack in translated coordinates.
 * renderVideo draws nothing.
 */
package com.symerex.client.sys.paint.android;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

import com.symerex.client.sys.paint.BasePaint;
import com.symerex.client.sys.paint.BaseRenderingContext;
import com.symerex.client.sys.paint.ClipStack;

public class AndroidSimplePaintContext extends BaseRenderingContext
{
	public AndroidSimplePaintContext(BasePaint p, Canvas c)
	{
		super(p);
		canvas = c;
		paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.SUBPIXEL_TEXT_FLAG);

        Rect r = c.getClipBounds();
        // The clip stack is static and shared by every instance of this class, so constructing one
        // resets it, for any other live instance too, to this canvas's clip bounds.
        clipStack.init(r.left, r.top, r.right - r.left, r.bottom - r.top);
	}

	public boolean beginClip(int x, int y, int width, int height)
	{
		// Coordinates are offset by the accumulated translation before intersecting, so callers
		// pass local positions.
		return clipStack.pushIntersectXYWH(tx + x, ty + y, width, height);
	}

	public void endClip()
	{
		clipStack.pop();
	}

	public com.symerex.client.sys.paint.Rect getClipBounds() {
		return clipStack.top();
	}

	public int getTranslateX() {
		return tx;
	}

	public int getTranslateY() {
		return ty;
	}

	public void setTranslation(int tx, int ty) {
		this.tx = tx;
		this.ty = ty;
	}

	/**
	 * Render a solid rect/color into the display buffer.
	 */
	public void renderFill(int argb, int x, int y, int width, int height)
	{
		if (clipStack.pushIntersectXYWH(tx + x, ty + y, width, height)) {
	        final com.symerex.client.sys.paint.Rect _clip = clipStack.top();

	        paint.setColor(argb);
	        paint.setStyle(Paint.Style.FILL);
	        canvas.drawRect(_clip.left, _clip.top, _clip.right, _clip.bottom, paint);
	        // Colour is reset to opaque black after the fill; the style stays FILL.
	        paint.setColor(0xff000000);
		}
        // Popped on both branches, so the stack depth is restored.
        clipStack.pop();
	}

    Rect bmpSrc = new Rect();
    Rect bmpDst = new Rect();

	/**
	 * Render an image at given position.
	 */
	public void renderImage(Object img, int dstx, int dsty)
	{
		final Bitmap bmp = (Bitmap)img;

        if (clipStack.pushIntersectXYWH(tx + dstx, ty + dsty, bmp.getWidth(), bmp.getHeight())) {
	        final com.symerex.client.sys.paint.Rect _clip = clipStack.top();

	        bmpDst.left = _clip.left;
	        bmpDst.top = _clip.top;
	        bmpDst.right = _clip.right;
	        bmpDst.bottom = _clip.bottom;

	        // These offsets turn the clipped device rect back into bitmap pixels, so only the
	        // visible part is copied; source and destination have equal size, so nothing is
	        // scaled.
	        bmpSrc.left = _clip.left - (tx+dstx);
	        bmpSrc.top = _clip.top - (ty+dsty);
	        bmpSrc.right = _clip.right - (tx+dstx);
	        bmpSrc.bottom = _clip.bottom - (ty+dsty);

	        canvas.drawBitmap(bmp, bmpSrc, bmpDst, null);
        }
        clipStack.pop();
	}
	
	/**
	 * Render a string of text.
	 */
	public void renderText(com.symerex.client.sys.Paint.SysFont font, int x, int y, String str, int first, int last)
	{
		final SysFontImpl fimpl = (SysFontImpl)font;
		
        canvas.save(Canvas.CLIP_SAVE_FLAG);
        final com.symerex.client.sys.paint.Rect clip = clipStack.top();
        canvas.clipRect(clip.left, clip.top, clip.right, clip.bottom);
        // first and last are start and end indices into str, end exclusive, and y is the text
        // baseline.
        canvas.drawText(str, first, last, tx+x, ty+y, fimpl.paint);
        canvas.restore();
	}

	/**
	 * Video render.
	 */
	public void renderVideo(int x, int y, int w, int h)
	{
	}
	
	public void translate(int tx, int ty) {
        // Adds to the current offset, whereas setTranslation replaces it.
        this.tx += tx;
        this.ty += ty;
	}

	public Canvas canvas;
	public Paint paint;
	private static ClipStack clipStack = new ClipStack();
    public int tx, ty; ///< translation values accumulated through transformations.
}
