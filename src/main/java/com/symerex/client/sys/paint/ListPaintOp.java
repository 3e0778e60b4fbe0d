/*
 * Paint operation that paints the slice [start, end) of a sub-operation array in order, skipping
 * nulls, one nesting level deeper. It restores the context translation afterwards, so shifts left
 * by children such as glyph advances do not leak. set moves the slice bounds, clamped to the
 * array.
 */
package com.symerex.client.sys.paint;

import com.symerex.client.sys.Paint;

import java.util.Vector;

public class ListPaintOp implements Paint.PaintOp, MetadataValue {
    private final Paint.PaintOp[] subops;
    private int start = 0;
    private int end;
    
    public ListPaintOp(Paint.PaintOp op) {
        subops = new Paint.PaintOp[1];
        subops[0] = op;
        start = 0;
        end = 1;
    }

    public ListPaintOp(Vector ops) {
        // start keeps its default of 0, and end takes the vector size.
        subops = new Paint.PaintOp[end = ops.size()];
        ops.copyInto(subops);
    }

    protected ListPaintOp(Paint.PaintOp[] subops, int start, int end) {
        this.subops = subops;
        this.start = start;
        this.end = end;
    }

    public void paint(PaintContext ctx) {
        if (ctx.depth < PaintContext.MAX_DEPTH) {
            ctx.depth++;
            int tx = ctx.getTranslateX(), ty = ctx.getTranslateY();

            for (int i = start; i < end; i++) {
                if (subops[i] != null) {
                    subops[i].paint(ctx);
                }
            }

            ctx.setTranslation(tx, ty);
            ctx.depth--;
        }
    }

    public void set(int type, int value) {
        switch (type) {
        // Types 12 and 13 set start or end directly, clamped to [0, length]. If start ends up past
        // end, nothing paints.
        case 12:
            start = Math.max(0, Math.min(subops.length, value));
            break;
        case 13:
            end = Math.max(0, Math.min(subops.length, value));
            break;
        // Type 14 selects a single element. For example, with length 5, value 9 clamps to start 4
        // and end 5.
        case 14:
            start = Math.max(0, Math.min(subops.length - 1, value));
            end = start + 1;
            break;
        // Types 15 and 16 set a count relative to the other bound. With end 5, value 2 gives start
        // 3; with start 1, value 10 gives end clamped to the length.
        case 15:
            start = Math.max(0, end - value);
            break;
        case 16:
            end = Math.min(subops.length, start + value);
            break;
        default:
            break;
        }
    }
}
