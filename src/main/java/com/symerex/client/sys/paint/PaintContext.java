/*
 * Abstract drawing target for the paint operations. They render fills, images, text and video
 * through it, push and pop clip regions with paired beginClip and endClip calls, and shift
 * coordinates with translate. depth is a shared public counter that operations raise around nested
 * painting and compare with MAX_DEPTH to stop deep recursion.
 */
package com.symerex.client.sys.paint;

import com.symerex.client.sys.Paint;

public abstract class PaintContext {
    public int depth;
    public abstract boolean beginClip(int x, int y, int w, int h);
    public abstract void beginVars();
    public abstract void endClip();
    public abstract void endVars();
    /** 
     * Called once painting with this context is done.
     */
    public abstract void finished();
    public abstract boolean traverseVars();
    public abstract void updateVar(MetadataValue op, int index, Paint.Param debugName);

    public abstract Rect getClipBounds();
    public abstract int getTranslateX();
    public abstract int getTranslateY();
    public abstract void renderFill(int rgb, int x, int y, int w, int h);
    public abstract void renderImage(Object image, int x, int y);
    public abstract void renderText(Paint.SysFont font, int x, int y, 
                                    String text, int start, int length);
    public abstract void renderVideo(int x, int y, int w, int h);	
    /**
     * Built on translate by applying the difference from the current offset. For example, current
     * 30 and target 10 translate by -20.
     */
    public void setTranslation(int tx, int ty) {
            translate(tx - getTranslateX(), ty - getTranslateY());
    }
    public abstract void translate(int dx, int dy);
    public static final int MAX_DEPTH= 64;
}
