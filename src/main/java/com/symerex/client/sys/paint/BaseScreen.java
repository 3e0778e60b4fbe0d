package com.symerex.client.sys.paint;

import com.symerex.client.sys.Event;
import com.symerex.client.sys.Paint;
import com.symerex.client.sys.Screen;

public class BaseScreen extends BaseDrawable implements Screen {
    public final int screenId;
    MediaHooks media;
    boolean paintingNow;     // Currently painting
    boolean fullFrame;       // Painting whole screen
    int frameCounter;        // Completed frames
    Rect video;
    private final BasePaint paintImpl;
    Event event;

    public BaseScreen(int screenId, BasePaint master,
                      Event event, Paint.PaintOp root,
                      BaseDrawable.ScreenImpl base) {
        super(base);
        this.screenId = screenId;
        this.root = root;
        this.paintImpl = master;
        this.event = event;
        this.visible = true;
	}
	
    /**
     * Draws a 2-pixel outline centred on the rect edges: each stroke starts one pixel before its
     * edge, e.g. the top stroke covers top-1 and top.
     */
    public static void strokeRect(PaintContext ctx, int rgb, Rect rect) {
		int w = rect.right - rect.left;
    	int h = rect.bottom - rect.top;
    	
    	ctx.renderFill(rgb, rect.left, rect.top - 1, w, 2);
    	ctx.renderFill(rgb, rect.left, rect.bottom - 1, w, 2);
    	ctx.renderFill(rgb, rect.left - 1, rect.top, 2, h);
    	ctx.renderFill(rgb, rect.right - 1, rect.top, 2, h);
	}
    
    /**
     * Keeps the video rect so getVideoRect returns the one from the latest animation pass.
     */
    public synchronized Rect animateRegion(int timestamp, Rect ctx, Rect video) {
        this.video = video;
        return super.animateRegion(timestamp, ctx, video);
    }

    /**
     * Start painting the specified region of the screen.
     * 
     * @param updatedRegion the region to paint
     */
    public synchronized Paint.PaintOp beginPainting(Rect updatedRegion) {
        // This counts as a full frame only when the update covers every dirty area. A partial
        // repaint leaves paintingNow and frameCounter alone.
        dirty.conservativelySubtract(updatedRegion);
        if (dirty.empty()) {
            paintingNow = fullFrame = true;
        } else {
            fullFrame = false;
        }
        return root;
    }

    public int configure(int which, Paint.PaintOp op) {
        if (surface instanceof ConfigurableScreenImpl) {
            // Notice that this calls a screen implementation directly
            // without locking ctx.  
            return ((ConfigurableScreenImpl)surface).mobiChangeConfiguration(which, op);
        }

		// -1 means the surface cannot be reconfigured.
		return -1;
    }

    /**
     * Finish (or abort) painting this screen.
     */
    public synchronized void endPainting() {
		// Only a full frame advances the counter and ends painting; a partial repaint never ends a
		// frame.
		if (this.fullFrame) {
            frameCounter++;
            paintingNow = false;
	    }
    }

    /**
     * Return the number of completed frames since screen creation, as well as
     * the number of the frame currently being painted (or after painting if
     * currently not painting).
     */
    public synchronized int[] frames() {
		// The second entry is one more than the first while a full frame is in progress, e.g. {5,
		// 6} while frame 6 is painted.
		return new int [] {
			frameCounter,
            frameCounter + (paintingNow ? 1 : 0),
		};
    }
	
    public int getScreenId() {
    	return screenId;
    }

    public synchronized Rect getVideoRect() {
    	return video;
    }
    
	public void handlePaint(Rect r, PaintContext gc) {
		try {
			// endPainting and gc.finished still run if paint throws, so the context gets its end
			// call.
			beginPainting(r).paint(gc);
		} finally {
			endPainting();
			gc.finished();
		}
	}

	public synchronized boolean isVisible() {
		return visible;
	}

	public interface MediaHooks {
	   void setVideoRect(Rect rect);
    }

    public synchronized void setMedia(MediaHooks media) {
		this.media = media;
    }

    /** 
     * Set the root as BaseDrawable does, then make the surface current
     * and add ourselves to the animated drawable list.
     */
    @Override
    public void setRoot(Paint.PaintOp root) {
        super.setRoot(root);
        surface.mobiMakeCurrent();
        paintImpl.animateDrawable(this);
    }

    public void setSize(int width, int height, boolean postEvent) {
        Event e;

        // The size check and update happen under the lock; the event is posted outside it.
        synchronized(this) {
            if (this.width == width && this.height == height) {
				return;
    		}
            super.setSize(width, height);
            e = event;
		}

        // Event 19 is posted only when the size actually changed and the caller asked for it.
        if (e != null && postEvent) {
    		e.postScreenEvent(19, width, height,
                              screenId);
        }
    }

    public void setVisible(boolean v) {
        int w, h;
        synchronized(this) {
            if (v == visible) {
                return;
    		}
            visible = v;
            // Size is copied under the lock so the posted event matches the state at the switch.
            w = width;
            h = height;
		}
		
		// Showing the screen also registers it for animation again; hiding does not unregister it.
		if (v) {
            event.postScreenEvent(17, w, h, screenId);
			paintImpl.animateDrawable(this);
		} else {
            event.postScreenEvent(18, w, h, screenId);
		}
    }

    public interface ConfigurableScreenImpl extends BaseDrawable.ScreenImpl {
	public int mobiChangeConfiguration(int which, Paint.PaintOp op);
    }
}
