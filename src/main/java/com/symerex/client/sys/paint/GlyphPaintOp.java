/*
 * Paint operation that shows a source region of a sub-operation inside a destination rectangle,
 * then leaves the context translated by (ax, ay).
 */
package com.symerex.client.sys.paint;

import com.symerex.client.sys.Paint;

public class GlyphPaintOp implements Paint.PaintOp, MetadataValue {
    public final Paint.PaintOp subop;
    private final int sx, sy, dx, dy, dw, dh, ax, ay;

    public GlyphPaintOp(Paint.PaintOp op, int sx, int sy,
			int dx, int dy, int dw, int dh,
			int ax, int ay) {
        subop = op;
        this.sx = sx;
        this.sy = sy;
        this.dx = dx;
        this.dy = dy;
        this.dw = dw;
        this.dh = dh;
        this.ax = ax;
        this.ay = ay;
    }

    public void paint(PaintContext ctx) {
        if (subop != null && ctx.depth < PaintContext.MAX_DEPTH) {
            ctx.depth++;
            if (ctx.beginClip(dx, dy, dw, dh)) {
                // Shift so source point (sx, sy) lands on (dx, dy), and undo the shift after
                // painting. For example, sx=10 and dx=50 gives +40, then -40.
                ctx.translate(dx - sx, dy - sy);
                subop.paint(ctx);
                ctx.translate(sx - dx, sy - dy);
            }
            ctx.endClip();
            // The advance is applied after the clip ends and is not undone, so a following
            // operation starts offset by (ax, ay).
            ctx.translate(ax, ay);
            ctx.depth--;
        }
    }

		/**
		 * No attributes are settable; this only satisfies MetadataValue.
		 */
		public void set(int type, int value) {
		}
}
