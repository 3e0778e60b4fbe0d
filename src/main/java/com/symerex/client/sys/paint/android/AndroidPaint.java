/*
 * Android side of the paint system. It builds SysFontImpl fonts and offscreen AndroidImageBuffers
 * that hold a reference back to this paint. It also decodes streams into Bitmaps, whose sizes the
 * accessors read by casting the opaque image object.
 */
package com.symerex.client.sys.paint.android;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.symerex.client.sys.Log;
import com.symerex.client.sys.Paint;
import com.symerex.client.sys.Schedule;
import com.symerex.client.sys.paint.BasePaint;

import java.io.IOException;
import java.io.InputStream;

public class AndroidPaint extends BasePaint
{
	public AndroidPaint(Log ms_log, Schedule ms_sched) {
		super(ms_log, ms_sched);
	}

	public Paint.SysFont font(String face, int rgb, int point, int style) {
		return new SysFontImpl(face, rgb, point, style);
	}

	public Paint.SysFont font(String face, int rgb, int point, int style, float scaleX) {
		return new SysFontImpl(face, rgb, point, style, scaleX);
	}

	public Paint.Buffer newbuffer(int w, int h)
	{
		return new AndroidImageBuffer(w, h, this);
	}

	/**
	 * The object must be a Bitmap, such as one returned by loadImage; anything else throws
	 * ClassCastException.
	 */
	public int getImageWidth(Object o) {
		Bitmap bm = (Bitmap)o;
		return bm.getWidth();
	}
	public int getImageHeight(Object o) {
		Bitmap bm = (Bitmap)o;
		return bm.getHeight();
	}

	public Object loadImage(InputStream stm) throws IOException
	{
		Bitmap image = null;

		try {
			image = BitmapFactory.decodeStream(stm);
		} catch (OutOfMemoryError e) {
			// image stays null and is reported below
		}
		
		// A stream BitmapFactory cannot decode and an out-of-memory during decoding both end as
		// this IOException, so callers never receive null.
		if (image == null) {
			throw new IOException("could not decode stream");
		}
		
		return image;
	}
}
