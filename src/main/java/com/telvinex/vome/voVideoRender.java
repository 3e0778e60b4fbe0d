/*
 * Draws decoded video frames onto a SurfaceHolder through a Bitmap sized to the frame.
 * voSetSurface picks 2 or 4 bytes per pixel, sets the matching surface format and passes a
 * matching parameter to the native player. vrinit recreates the bitmap and buffer when the
 * dimensions change, and on API level 8 or later hands the bitmap to the native player. On older
 * levels vrrenderbuffer copies the frame bytes into the bitmap itself. voSetSurface must run
 * before vrrenderbuffer, which returns -1 while no surface is set.
 */
package com.telvinex.vome;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.os.Build;
import android.util.Log;
import android.view.SurfaceHolder;

import java.nio.ByteBuffer;

public class voVideoRender {
	vome2player mPlayer = null;

	private SurfaceHolder mSurfaceHolder = null;

	/**
	 * From API level 8 the frame data goes into the bitmap through nativeSetAndroidBitmap, so no
	 * Java-side copy is made.
	 */
	private boolean isBitmapAPISupported = (Build.VERSION.SDK_INT >= 8);
	private Bitmap mBitmap = null;

	private int mPixelBytes = 2;
	private ByteBuffer mByteBuffer = null;
	private static int RGB565_FRAME = 2;
	private static int RGB8888_FRAME = 4;

	private int mWidth = 0;
	private int mHeight = 0;
	private Paint mPaint;

	public static final int VOMP_ERR_FormatChange = 4;

	public voVideoRender(vome2player player) {
		mPlayer = player;
		mPaint = new Paint();
		mPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));
		mPaint.setDither(false);
		mPaint.setFilterBitmap(false);
	}

	public void clear() {
		// Needs voSetSurface to have set the holder first, and clears only the rectangle of the
		// current frame size.
		Canvas cv = mSurfaceHolder.lockCanvas(new Rect(0, 0, mWidth, mHeight));
		if (cv != null) {
			try {
				cv.drawColor(0, PorterDuff.Mode.CLEAR);
			} finally {
				mSurfaceHolder.unlockCanvasAndPost(cv);
			}
		}
	}

	public int getHieght() {
		return mHeight;
	}

	public int getWidth() {
		return mWidth;
	}

	public void voSetSurface(SurfaceHolder sh, boolean pixelorder, boolean isSet) {
		if (sh == null)
			return;

		mSurfaceHolder = sh;
		// Nothing resets mPixelBytes to 2, so once 4 is chosen it holds for later calls.
		if (pixelorder)
			mPixelBytes = 4;

		if (mPixelBytes == RGB565_FRAME) {
			mPlayer.nativesetParam(5L, 30L);
			mSurfaceHolder.setFormat(PixelFormat.RGB_565);
			Log.v("VOVideoRender", "color depth RGB565");
		} else {
			mPlayer.nativesetParam(5L, 37L);
			mSurfaceHolder.setFormat(PixelFormat.RGBA_8888);
			Log.v("VOVideoRender", "color depth RGBA8888");
		}

		if (isSet == true) {
			mPlayer.nativeSetSurface(mSurfaceHolder.getSurface());
		}

		return;
	}

	public void vosetPlayer(vome2player player) {
		mPlayer = player;
	}

	public boolean vrinit(int width, int height) {
		Log.v("VOVideoRender", "Init");
		// Same dimensions keep the existing bitmap. A 320x240 frame at 2 bytes allocates 153600
		// bytes.
		if (mWidth != width || mHeight != height) {
			mWidth = width;
			mHeight = height;
			if (mBitmap != null) {
				mBitmap.recycle();
				mBitmap = null;
			}

			mByteBuffer = ByteBuffer.allocate(width * height * mPixelBytes);
			if (mByteBuffer == null) {
				Log.e("VOVideoRender", "Failed to allocate buffer");
				return false;
			}

			if (mPixelBytes == RGB565_FRAME) {
				mBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
			} else {
				mBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
			}

			if (mBitmap == null) {
				Log.e("VOVideoRender", "Failed to create the bitmap");
				return false;
			}

			if (isBitmapAPISupported) {
				if (mPlayer != null)
					mPlayer.nativeSetAndroidBitmap(mBitmap);
			}
		}

		return true;
	}

	public long vrrenderbuffer(Object data, int width, int height, int format) {
		if (mSurfaceHolder == null || data == null)
			return -1;

		// A format of 4, the value of VOMP_ERR_FormatChange, only re-initialises and returns 0
		// without drawing.
		if (format == 4) {
			vrinit(width, height);
		} else {
			if (mWidth != width || mHeight != height) {
				vrinit(width, height);
			}
			if (mBitmap == null) {
				return -1;
			}

			try {
				Canvas cv = mSurfaceHolder.lockCanvas(new Rect(0, 0, width, height));
				if (cv != null) {
					try {
						if (!isBitmapAPISupported) {
							// Here data must be a byte array holding width*height*mPixelBytes
							// bytes, and it replaces the buffer vrinit allocated.
							byte[] p = (byte[]) data;
							ByteBuffer buf = ByteBuffer.wrap(p);
							mByteBuffer = buf;
							mBitmap.copyPixelsFromBuffer(mByteBuffer);
						}

						cv.drawBitmap(mBitmap, 0, 0, mPaint);
					} finally {
						mSurfaceHolder.unlockCanvasAndPost(cv);
					}
				} else {
					return -1;
				}
			} catch (Exception e) {
				// Exceptions from locking or drawing are printed and the method still returns 0.
				e.printStackTrace();
			}
		}
		return 0;
	}
}
