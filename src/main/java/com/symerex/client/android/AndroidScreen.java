package com.symerex.client.android;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.Canvas;
import android.os.Handler;
import android.os.Looper;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;

import com.symerex.client.sys.Paint;
import com.symerex.client.sys.event.AndroidEvent;
import com.symerex.client.sys.media.AndroidMediaPlayerManager;
import com.symerex.client.sys.paint.BasePaint;
import com.symerex.client.sys.paint.BaseScreen;
import com.symerex.client.sys.paint.Rect;
import com.symerex.client.sys.paint.android.AndroidPaint;
import com.symerex.client.sys.task.AndroidSchedule;

/**
 * The Android surface of a BaseScreen. The paint tree is drawn by two PaintOpLayerView children:
 * layer 0 holds what is painted before the first video op and lies below the video surface, layer
 * 1 holds the rest and lies above it. Touches become pointer events (3 pressed, 4 released, 5
 * dragged) and flings become swipe gestures (64).
 */
public class AndroidScreen extends ViewGroup implements BaseScreen.ConfigurableScreenImpl, BaseScreen.MediaHooks,
		AndroidMediaPlayerManager.AndroidMediaScreenHooks {
	private static final int LAYERS = 2;

	public final BasePaint paint;
	/** The root being painted; set for the layers before each draw. */
	public Paint.PaintOp paintingRoot;

	private final AndroidSchedule schedule;
	private final AndroidEvent event;
	/** Posts to the main thread whether or not this view is attached. */
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final PaintOpLayerView[] layers = new PaintOpLayerView[LAYERS];
	private final GestureDetector gestures;
	private BaseScreen baseScreen;
	private Activity activity;
	/** The video surface between the layers, or null. */
	private View video;
	/** Where the paint tree shows the video, or null. */
	private Rect videoRect;

	public AndroidScreen(Context ctx, AndroidPaint paint, AndroidSchedule schedule, AndroidEvent event) {
		super(ctx);
		this.paint = paint;
		this.schedule = schedule;
		this.event = event;

		for (int i = 0; i < LAYERS; i++) {
			layers[i] = new PaintOpLayerView(ctx, i);
			addView(layers[i]);
		}

		gestures = new GestureDetector(ctx, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2, float vx, float vy) {
				// Angle counter-clockwise from the right, in degrees; magnitude in pixels per
				// second.
				int angle = (int) Math.round(Math.toDegrees(Math.atan2(-vy, vx)));
				if (angle < 0)
					angle += 360;
				int magnitude = (int) Math.sqrt(vx * vx + vy * vy);
				AndroidScreen.this.event.postSwipeGesture(angle, magnitude, baseScreen.screenId,
						AndroidScreen.this.schedule.mapEventTime(e2.getEventTime()));
				return true;
			}
		});

		setFocusable(true);
		setFocusableInTouchMode(true);
	}

	public int getLayerCount() {
		return LAYERS;
	}

	public void setActivity(Activity activity) {
		this.activity = activity;
	}

	// --- BaseDrawable.ScreenImpl

	public void invokeLater(Runnable r) {
		handler.post(r);
	}

	public void mobiRequestRepaint(int x, int y, int w, int h) {
		invalidate(x, y, x + w, y + h);
		for (int i = 0; i < LAYERS; i++)
			layers[i].invalidate(x, y, x + w, y + h);
	}

	public void mobiSetBaseScreen(BaseScreen screen) {
		baseScreen = screen;
	}

	/**
	 * A new root was set: show this screen in the activity if another view took its place (with
	 * the focus), and repaint it.
	 */
	public void mobiMakeCurrent() {
		handler.post(new Runnable() {
			public void run() {
				if (activity != null && getParent() == null) {
					activity.getWindow().setContentView(AndroidScreen.this);
					requestFocus();
				}
				mobiRequestRepaint(0, 0, getWidth(), getHeight());
			}
		});
	}

	// --- BaseScreen.ConfigurableScreenImpl

	/**
	 * @param which orientation 1 landscape, 2 portrait, 3 auto; mode 4 normal, 8 full screen; 16
	 *            show, 32 hide the keyboard
	 * @return 0, or -2 / -3 when orientation / mode cannot be set without an activity
	 */
	public int mobiChangeConfiguration(final int which, Paint.PaintOp op) {
		final Activity a = activity;
		if ((which & 3) != 0 && a == null)
			return -2;
		if ((which & 12) != 0 && a == null)
			return -3;

		handler.post(new Runnable() {
			public void run() {
				switch (which & 3) {
				case 1:
					a.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
					break;
				case 2:
					a.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
					break;
				case 3:
					a.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
					break;
				}
				if ((which & 8) != 0)
					a.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
				else if ((which & 4) != 0)
					a.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

				InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
				View target = (a != null && a.getCurrentFocus() != null) ? a.getCurrentFocus() : AndroidScreen.this;
				if ((which & 16) != 0)
					imm.showSoftInput(target, InputMethodManager.SHOW_FORCED);
				else if ((which & 32) != 0)
					imm.hideSoftInputFromWindow(target.getWindowToken(), 0);
			}
		});

		if (op != null)
			baseScreen.setRoot(op);
		return 0;
	}

	// --- BaseScreen.MediaHooks

	/** Called on the main thread by the animation cycle each time the video rect changes. */
	public void setVideoRect(Rect rect) {
		videoRect = rect;
		requestLayout();
	}

	// --- AndroidMediaPlayerManager.AndroidMediaScreenHooks

	public View getVideo() {
		return video;
	}

	/**
	 * Puts the video surface between layer 0 and layer 1, replacing any previous one. While this
	 * screen shows in no window (a layout screen shows), the surface goes into the activity's
	 * window as a one pixel view, so that it is created and audio plays.
	 */
	public void addVideo(View view) {
		if (video != null)
			removeVideo(video);
		video = view;
		if (getParent() == null && activity != null)
			activity.addContentView(view, new LayoutParams(1, 1));
		else
			addView(view, 1);
	}

	public void removeVideo(View view) {
		if (view != null && view.getParent() != null)
			((ViewGroup) view.getParent()).removeView(view);
		if (view == video)
			video = null;
	}

	// --- View

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int w = getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec);
		int h = getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec);
		setMeasuredDimension(w, h);
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (child == video && videoRect != null)
				child.measure(MeasureSpec.makeMeasureSpec(videoRect.right - videoRect.left, MeasureSpec.EXACTLY),
						MeasureSpec.makeMeasureSpec(videoRect.bottom - videoRect.top, MeasureSpec.EXACTLY));
			else if (child == video)
				child.measure(MeasureSpec.makeMeasureSpec(1, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(1, MeasureSpec.EXACTLY));
			else
				child.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));
		}
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (child == video && videoRect != null)
				child.layout(videoRect.left, videoRect.top, videoRect.right, videoRect.bottom);
			else if (child == video)
				// No video op on screen yet: a one pixel surface shows nothing.
				child.layout(0, 0, 1, 1);
			else
				child.layout(0, 0, r - l, b - t);
		}
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		baseScreen.setSize(w, h, true);
	}

	@Override
	protected void onWindowVisibilityChanged(int visibility) {
		super.onWindowVisibilityChanged(visibility);
		baseScreen.setVisible(visibility == VISIBLE);
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		android.graphics.Rect clip = canvas.getClipBounds();
		paintingRoot = baseScreen.beginPainting(new Rect(clip.left, clip.top, clip.right, clip.bottom));
		try {
			super.dispatchDraw(canvas);
		} finally {
			baseScreen.endPainting();
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		gestures.onTouchEvent(ev);

		int code;
		switch (ev.getAction() & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN:
			code = 3;
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			code = 4;
			break;
		case MotionEvent.ACTION_MOVE:
			code = 5;
			break;
		default:
			return true;
		}
		event.postPointerEvent(code, (int) ev.getX(), (int) ev.getY(), baseScreen.screenId, schedule.mapEventTime(ev.getEventTime()));
		return true;
	}
}
