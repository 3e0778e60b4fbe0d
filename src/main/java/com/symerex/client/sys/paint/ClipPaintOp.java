/*
 * Paint operation that draws a sub-operation clipped to its rectangle, one nesting level deeper in
 * the context. It skips the draw when beginClip returns false.
 */
package com.symerex.client.sys.paint;

import com.symerex.client.sys.Paint;

public class ClipPaintOp extends RectValue implements Paint.PaintOp {
    private final Paint.PaintOp subop;
    
    public ClipPaintOp(Paint.PaintOp op, int x, int y, int width, int height) {
        super(x, y, width, height);
        subop = op;
    }

    public void paint(PaintContext ctx) {
        if (subop != null && ctx.depth < PaintContext.MAX_DEPTH) {
            ctx.depth++;
            if (ctx.beginClip(x, y, w, h)) {
                subop.paint(ctx);
            }
            // endClip runs even when beginClip returned false, so each beginClip is matched.
            ctx.endClip();
            ctx.depth--;
        }
    }
}
