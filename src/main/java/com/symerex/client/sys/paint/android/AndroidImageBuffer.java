/*
 * Holds an offscreen RGB_565 bitmap. Each render wraps it in a fresh AndroidPaintContext for the
 * paint op to draw into. toImage turns the bitmap's contents into an image paint op.
 */
package com.symerex.client.sys.paint.android;

import android.graphics.Bitmap;
import android.graphics.Canvas;

import com.symerex.client.sys.Paint;
import com.symerex.client.sys.paint.ImgPaintOp;

public class AndroidImageBuffer implements Paint.Buffer
{
	public AndroidImageBuffer(int w, int h, AndroidPaint p)
	{
		m_paint = p;
		m_image = Bitmap.createBitmap(w, h, Bitmap.Config.RGB_565);
	}

	public void render(Paint.PaintOp op)
	{
        AndroidPaintContext pc = new AndroidPaintContext(m_paint, new Canvas(m_image));
        op.paint(pc);
        pc.finished();
	}

	public Paint.PaintOp toImage()
	{
		Bitmap image = null;

		// If allocation runs out of memory, the ImgPaintOp is built with a null image instead of
		// the error propagating.
		try {
			image = Bitmap.createBitmap(m_image);
		} catch (OutOfMemoryError e) {
			// image stays null
		}

		return new ImgPaintOp(image);
	}

	private AndroidPaint m_paint;
	private Bitmap m_image;
}
