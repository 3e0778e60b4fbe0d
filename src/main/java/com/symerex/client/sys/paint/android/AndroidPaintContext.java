/*
 * Draws fills, bitmaps and text onto an Android Canvas, clipping each against a clip stack kept in
 * translated device coordinates. For screen rendering it paints only the layer it was created for.
 * translate and setTranslation set the offset that every draw and beginClip adds, and
 * beginClip/endClip calls must pair up to restore the stack depth. Layers advance only when
 * renderVideo runs with a screen, so buffer contexts, which have none, paint everything.
 */
package com.symerex.client.sys.paint.android;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

import com.symerex.client.android.AndroidScreen;
import com.symerex.client.sys.paint.BasePaint;
import com.symerex.client.sys.paint.BaseRenderingContext;
import com.symerex.client.sys.paint.ClipStack;

public class AndroidPaintContext extends BaseRenderingContext
{
	public AndroidPaintContext(AndroidScreen screen, Canvas c, int layer, int nlayers)
	{
		this(screen, screen.paint, c, layer, nlayers);
	}

	/**
	 * Used for offscreen buffers: with no screen and one layer, currentLayer and destLayer both
	 * stay 0 and every draw is painted.
	 */
	public AndroidPaintContext(BasePaint p, Canvas c)
	{
		this(null, p, c, 0, 1);
	}

	private AndroidPaintContext(AndroidScreen screen, BasePaint p, Canvas c, int layer, int nlayers)
	{
		super(p);

		this.screen = screen;
		canvas = c;
		destLayer = layer;
		maxLayer = nlayers - 1;
		currentLayer = 0;

		paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.SUBPIXEL_TEXT_FLAG);

        Rect r = c.getClipBounds();
        // The clip stack is static and shared by all instances, so each constructor resets it to
        // this canvas's clip bounds for every live context.
        clipStack.init(r.left, r.top, r.right - r.left, r.bottom - r.top);
	}

	/**
	 * With two layers, destLayer 0 paints until the first renderVideo moves currentLayer to 1,
	 * after which shouldPaint and shouldContinue are both false; destLayer 1 paints only what
	 * follows that video call.
	 */
	public boolean shouldPaint() { return destLayer == currentLayer; }
	public boolean shouldContinue() { return currentLayer <= destLayer; }

	public void nextLayer() {
		// Clamped at maxLayer so further video calls cannot move past the last layer.
		currentLayer = Math.min(currentLayer + 1, maxLayer);
	}

	public boolean beginClip(int x, int y, int width, int height)
	{
		// The accumulated translation is added first, so callers pass local coordinates and the
		// stack holds device ones.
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
		if (shouldPaint()) {
			if (clipStack.pushIntersectXYWH(tx + x, ty + y, width, height)) {
		        final com.symerex.client.sys.paint.Rect _clip = clipStack.top();
	
		        paint.setColor(argb);
		        paint.setStyle(Paint.Style.FILL);
		        canvas.drawRect(_clip.left, _clip.top, _clip.right, _clip.bottom, paint);
		        paint.setColor(0xff000000);
			}
	        // The pop runs on both branches, so the stack returns to the depth it had before the
	        // call.
	        clipStack.pop();
		}
	}

    Rect bmpSrc = new Rect();
    Rect bmpDst = new Rect();

	/**
	 * Render an image at given position.
	 */
	public void renderImage(Object img, int dstx, int dsty)
	{
		if (shouldPaint()) {
			final Bitmap bmp = (Bitmap)img;

	        if (clipStack.pushIntersectXYWH(tx + dstx, ty + dsty, bmp.getWidth(), bmp.getHeight())) {
		        final com.symerex.client.sys.paint.Rect _clip = clipStack.top();
	
		        bmpDst.left = _clip.left;
		        bmpDst.top = _clip.top;
		        bmpDst.right = _clip.right;
		        bmpDst.bottom = _clip.bottom;
	
		        // The source rect is the clip rect shifted into bitmap space: an image at x 15 (tx
		        // 10, dstx 5) clipped to left 20 reads from bitmap column 5, copied 1:1 to device
		        // column 20.
		        bmpSrc.left = _clip.left - (tx+dstx);
		        bmpSrc.top = _clip.top - (ty+dsty);
		        bmpSrc.right = _clip.right - (tx+dstx);
		        bmpSrc.bottom = _clip.bottom - (ty+dsty);
	
		        canvas.drawBitmap(bmp, bmpSrc, bmpDst, null);
	        }
	        clipStack.pop();
		}
	}
	
	/**
	 * Render a string of text.
	 */
	public void renderText(com.symerex.client.sys.Paint.SysFont font, int x, int y, String str, int first, int last)
	{
		if (shouldPaint()) {
			final SysFontImpl fimpl = (SysFontImpl)font;
			
	        canvas.save(Canvas.CLIP_SAVE_FLAG);
	        final com.symerex.client.sys.paint.Rect clip = clipStack.top();
	        // Text uses the current top of the stack without pushing, and the save/restore pair
	        // drops this canvas clip again afterwards.
	        canvas.clipRect(clip.left, clip.top, clip.right, clip.bottom);
	        canvas.drawText(str, first, last, tx+x, ty+y, fimpl.paint);
	        canvas.restore();
		}
	}

	/**
	 * Video render.
	 */
	public void renderVideo(int x, int y, int w, int h)
	{
		if (screen != null) {
	        nextLayer();
		}
	}
	
	public void translate(int tx, int ty) {
        this.tx += tx;
        this.ty += ty;
	}

	private final AndroidScreen screen;
	public Canvas canvas;
	public Paint paint;
	private static ClipStack clipStack = new ClipStack();
	public final int destLayer;
	public final int maxLayer;
	private int currentLayer;
    public int tx, ty; ///< translation values accumulated through transformations.
}
