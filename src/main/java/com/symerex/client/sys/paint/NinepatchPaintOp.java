/*
 * Paint operation that stretches a sub-operation's source image into a larger destination by
 * tiling. The four corners, each xborder by yborder, are drawn once, the edges repeat along one
 * axis and the centre along both. Every piece goes through paintPatch, which clips to the piece's
 * source rectangle and translates so it lands at its destination offset from the translation saved
 * on entry. Flag bit 1 omits the centre.
 */
package com.symerex.client.sys.paint;

import com.symerex.client.sys.Paint;

public class NinepatchPaintOp implements Paint.PaintOp {
    public final Paint.PaintOp subop;
    private final int xborder, yborder, srcwidth, srcheight;
    private final int destwidth, destheight, flags;
    /**
     * Translation saved at the start of paint. paintPatch places every piece relative to it, so it
     * must be set before any patch is drawn.
     */
    private int tx, ty;
	
    public NinepatchPaintOp(Paint.PaintOp op,
			    int xborder, int yborder,
			    int srcwidth, int srcheight,
			    int destwidth, int destheight,
			    int flags) {
        subop = op;
        this.xborder = xborder;
        this.yborder = yborder;
        this.srcwidth = srcwidth;
        this.srcheight = srcheight;
        this.destwidth = destwidth;
        this.destheight = destheight;
        this.flags = flags;
    }

    private void centerTilePatch(PaintContext ctx, int sx, int sy, int sw, int sh, int w, int h) {
        // Tiles step across the destination by the source tile size, and the last tile in each
        // direction is cut to the remaining width or height.
        for (int i = 0; i < w; i += sw) {
            for (int j = 0; j < h; j += sh) {
                paintPatch(ctx,
                           sx, sy,
                           Math.min(sw, w - i),
                           Math.min(sh, h - j),
                           sx + i, sy + j);
            }
        }
    }

    private void horizTilePatch(PaintContext ctx,
				int sx, int sy, int sw, int sh, int w, int y) {
        for (int i = 0; i < w; i += sw) {
            paintPatch(ctx,
                       sx, sy,
                       Math.min(sw, w - i),
                       sh,
                       sx + i, y);
        }
    }
	
    // Translate for the source, dest composition.
    private void paintPatch(PaintContext ctx,
			    int sx, int sy, int sw, int sh,
			    int dx, int dy) {
        // Maps source (sx, sy) onto destination (dx, dy). For example, saved tx 100, sx 10 and dx
        // 25 give translation 115, so source x 10 appears at 125 = 100 + 25.
        ctx.setTranslation(tx + dx - sx, ty + dy - sy);
        // The clip is given in source coordinates under the new translation, so only this piece
        // shows. endClip follows either way to keep clips balanced.
        if (ctx.beginClip(sx, sy, sw, sh)) {
            subop.paint(ctx);
        }
        ctx.endClip();
    }
	
    private void vertTilePatch(PaintContext ctx,
			       int sx, int sy, int sw, int sh, int h, int x) {
        for (int j = 0; j < h; j += sh) {
            paintPatch(ctx,
                       sx, sy,
                       sw,
                       Math.min(sh, h - j),
                       x, sy + j);
        }
    }
	
    public void paint(PaintContext ctx) {
        if (subop != null && ctx.depth < PaintContext.MAX_DEPTH) {
            ctx.depth++;
            // Save our translation, since the patches change it
            tx = ctx.getTranslateX();
            ty = ctx.getTranslateY();
		
            // The window values are where the far border starts, and the tile values are the
            // middle span. Example: srcwidth 30, destwidth 55, xborder 10 give a source right
            // border at 20, middle 10, destination right border at 45, middle 35; centre columns
            // fall at 10, 20, 30, 40 with widths 10, 10, 10, 5.
            int srcwindowwidth = srcwidth - xborder;
            int srcwindowheight = srcheight - yborder;
            int destwindowwidth = destwidth - xborder;
            int destwindowheight = destheight - yborder;
            int srcwindowtilew = srcwindowwidth - xborder;
            int srcwindowtileh = srcwindowheight - yborder;
            int destwindowtilew = destwindowwidth - xborder;
            int destwindowtileh = destwindowheight - yborder;
		
            // A zero or negative middle span is skipped because the tiling loops would never
            // advance with a non-positive step.
            if ((flags & 1) == 0 &&
                srcwindowtilew > 0 && srcwindowtileh > 0) {
                /** Center */
                centerTilePatch(ctx,
                                xborder, yborder,
                                srcwindowtilew, srcwindowtileh,
                                destwindowtilew, destwindowtileh);
            }
			
            // Top and bottom edges need only the horizontal middle span; their height is the
            // border.
            if (srcwindowtilew > 0) {
                /** Top */
                horizTilePatch(ctx, xborder, 0,
                               srcwindowtilew, yborder, destwindowtilew, 0);
                /** Bottom */
                horizTilePatch(ctx, xborder, srcwindowheight,
                               srcwindowtilew, yborder,
                               destwindowtilew, destwindowheight);
            }
			
            // Left and right edges need only the vertical middle span.
            if (srcwindowtileh > 0) {
                /** Left */
                vertTilePatch(ctx, 0, yborder, xborder, srcwindowtileh, destwindowtileh, 0);
                /** Right */
                vertTilePatch(ctx, srcwindowwidth, yborder, xborder, srcwindowtileh, destwindowtileh, destwindowwidth);
            }
			
            /** Draw 'corner' pieces */
            /** top-left */
            paintPatch(ctx, 0, 0, xborder, yborder, 0, 0);
            // bottom-left
            paintPatch(ctx, 0, srcwindowheight, xborder, yborder, 0, destwindowheight);
            // top-right
            paintPatch(ctx, srcwindowwidth, 0, xborder, yborder, destwindowwidth, 0);
            // bottom-right
            paintPatch(ctx, srcwindowwidth, srcwindowheight,
                       xborder, yborder,
                       destwindowwidth, destwindowheight);
		
            // Each paintPatch overwrote the translation, so the one saved on entry is put back.
            ctx.setTranslation(tx, ty);
            ctx.depth--;
        }
    }
}
