/*
 * Hosts a single video view and sizes it to keep the video's aspect ratio. A SurfaceView child
 * added through addVideo reports its size via surfaceChanged, which posts a relayout. onMeasure
 * then fits the child inside the container's spec and onLayout centres it, or in full-screen mode
 * places it against the visible window frame captured by setFullScreen. The player and its playing
 * flag are static, so all instances share them: surfaceDestroyed records whether playback was
 * running and surfaceCreated resumes it.
 */
package com.symerex.client.ui.android;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Display;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.symerex.client.sys.Media;
import com.symerex.client.sys.media.AndroidMediaPlayerManager;
import com.symerex.client.sys.paint.Rect;

public class AndroidMobiVideoView extends ViewGroup
		implements SurfaceHolder.Callback, AndroidMediaPlayerManager.AndroidMediaScreenHooks  
{
	private static final String TAG = "AndroidMobiVideoView";
	private static final boolean DEBUG = true;

	private SurfaceView m_videoView;
	private Rect m_videoRect;
	/**
	 * Static, so a player set through any instance is the one every instance's surface callbacks
	 * act on.
	 */
	private static Media.Playback player = null;
	/**
	 * Playing state saved when a surface is destroyed; the next surfaceCreated reads it and resets
	 * it.
	 */
	private static boolean isPlaying = false;
	private int m_videoWidth;
	private int m_videoHeight;
	private boolean fullscreen;
	private android.graphics.Rect windowRect;
	private int windowWidth;
	private int windowHeight;

	private Display display;
	private boolean visible = false;
	protected int layer;

	public AndroidMobiVideoView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		// Keeps the layout_width and layout_height from XML so setFullScreen can restore them. An
		// absent attribute gives -1, the MATCH_PARENT value; without attrs both stay 0.
		if (attrs!=null)
		{
			TypedArray a = context.obtainStyledAttributes(attrs, new int[] {android.R.attr.layout_width, android.R.attr.layout_height});
			mWidth = a.getLayoutDimension(0, -1);
			mHeight = a.getLayoutDimension(1, -1);
			a.recycle();
		}

		initMobiVideoView();
	}

	public AndroidMobiVideoView(Context context) {
		this(context, null);
	}

	public AndroidMobiVideoView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public void initMobiVideoView()
	{
		m_videoView = null;

		final WindowManager wm = (WindowManager)this.getContext().getSystemService(Context.WINDOW_SERVICE);
        display = wm.getDefaultDisplay();
	}

	/**
	 * Fitted video size computed in onMeasure and read by onLayout to centre the child.
	 */
	int childWidth = 0;
	int childHeight = 0;
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		measureChildren(widthMeasureSpec, heightMeasureSpec);
		
		// An exact or at-most spec yields the spec size here; only an unspecified spec falls back
		// to the video's own size.
		childWidth = getDefaultSize(m_videoWidth, widthMeasureSpec);
		childHeight = getDefaultSize(m_videoHeight, heightMeasureSpec);
		
		if (DEBUG) Log.i(TAG, "onMeasure: " + childWidth + "x" + childHeight);
		if (DEBUG) Log.i(TAG, "video: " + m_videoWidth + "x" + m_videoHeight);

		// Ratios are compared by cross-multiplying instead of dividing. For a 640x480 video in
		// 1000x1000, 640*1000 > 1000*480, so the height shrinks to 1000*480/640 = 750.
		if (m_videoWidth > 0 && m_videoHeight > 0)
		{
			if (m_videoWidth * childHeight > childWidth * m_videoHeight)
			{
				if (DEBUG) Log.i(TAG, "image too tall, correcting");
				childHeight = childWidth * m_videoHeight / m_videoWidth;
			} else if (m_videoWidth * childHeight < childWidth * m_videoHeight)
			{
				if (DEBUG) Log.i(TAG, "image too wide, correcting");
				childWidth = childHeight * m_videoWidth / m_videoHeight;
			} else {
				if (DEBUG) Log.i(TAG, "aspect ratio is correct: "
						+ childWidth + "/" + childHeight + "="
						+ m_videoWidth + "/" + m_videoHeight);
			}
		}

		if (DEBUG) Log.i(TAG, "setting child size: " + childWidth + "x" + childHeight);

		// The container takes the full spec rather than the fitted size, leaving room for onLayout
		// to centre the child.
		int width = getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec);
		int height = getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec);
		
		if (DEBUG) Log.i(TAG, "setting container size: " + width + "x" + height);
	
		setMeasuredDimension(width, height);
	}

	@Override
	public void addVideo(View videoView) {
		// Only one child is allowed, since onLayout throws on more, so any existing video is
		// removed first.
		if (getChildCount() == 1)
			removeVideo(getChildAt(0));
		addView(videoView, 0);
		// Only a SurfaceView registers for surface callbacks, so other views never feed the
		// aspect-ratio sizing.
		if (videoView instanceof SurfaceView) {
			m_videoView = (SurfaceView)videoView;
			m_videoView.getHolder().addCallback(this);
		}
	}

	@Override
	public View getVideo() {
		return m_videoView;
	}

	@Override
	public void removeVideo(View videoView) {
		// A null argument means the current surface view.
		if (videoView != null && videoView != m_videoView && videoView.getParent() != this)
			throw new IllegalArgumentException("videoView = " + videoView + " not a child of " + this);
		removeView(videoView != null ? videoView : m_videoView);
		if (m_videoView != null) {
			m_videoView.getHolder().removeCallback(this);
			m_videoView = null;
		}
	}

	
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		final int n = getChildCount();
		if (n == 0)
			return;
		if (n>1)
			throw new IllegalStateException("Cannot contain more than 1 video, count = " + n);

		final int w = r - l;
		final int h = b - t;
		final View child = getChildAt(0);
		
		if (fullscreen)
		{
			final int[] location = new int[2];
			getLocationOnScreen(location);
			final int x = location[0];
			final int y = location[1];
			assert w == windowWidth;
			assert h == windowHeight;
			// Shifts the child's top-left corner by this view's on-screen position so it starts at
			// the screen origin.
			child.layout(-x, -y, w, h);
		}
		else
		{
			if (DEBUG) Log.i(TAG, "onLayout: " + w + "x" + h);
			if (DEBUG) Log.i(TAG, "onLayout: l = " + l + ", t = " + t + ", r = " + r + ", b = " + b);
			// Centres the fitted child. With a 1000x1000 container and a 1000x750 child, dh is 250
			// and the child spans 125 to 875 vertically. When no fitted size exists yet, the child
			// fills the view.
			if (w != childWidth || h != childHeight)
			{
				if (childWidth != 0 || childHeight != 0)
				{
					final int dw = w - childWidth;
					final int dh = h - childHeight;
					child.layout(dw/2, dh/2, w-dw/2, h-dh/2);
					return;
				}
			}
	
			child.layout(0, 0, w, h);
		}
	}

    public void setPlayer(Media.Playback player)
    {
        this.player = player;
        if (player != null)
            player.setVideoView(this);
    }

    private int mWidth;
    private int mHeight;

	public void setFullScreen(boolean fullscreen)
	{
		final ViewGroup.LayoutParams lp = getLayoutParams();
		this.fullscreen = fullscreen;
		if (fullscreen)
		{
			// The visible frame is read only on the first switch to full screen and reused
			// afterwards.
			if (windowRect == null)
			{
				windowRect = new android.graphics.Rect();
				getWindowVisibleDisplayFrame(windowRect);
				windowWidth = windowRect.width();
				windowHeight = windowRect.height();
			}
			lp.width = windowWidth;
			lp.height = windowHeight;
		}
		else
		{
			// Restores the size captured from XML in the constructor.
			lp.width = mWidth;
			lp.height = mHeight;
		}
		setLayoutParams(lp);
    }
	
	@Override	
	public void surfaceChanged(SurfaceHolder xaholder, int format, int width, int height) {
		m_videoWidth = width;
		m_videoHeight = height;
		Log.i(TAG, "Width = " + width + "x Height = " + height);
		
	    post(new Runnable() {
	        @Override
	        public void run() {

	            // We're not allowed to modify a SurfaceView's layout during its surfaceChanged() function,
	            // so we schedule it with Handler.post() to do later (after surfaceChanged() ends).
	            requestLayout();
	        }
	    });
	}

	@Override
	public void surfaceCreated(SurfaceHolder xaholder) {
		// Resumes only if the previous surface was destroyed while playing; the flag is cleared
		// either way.
		if (player != null && isPlaying)
			player.start();
		isPlaying = false;
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder xaholder) {
		if (player != null) {
			isPlaying = player.isPlaying();
		}
	}

}
