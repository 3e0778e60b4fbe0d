/*
 * Paint operation that draws an image object at the inherited tx and ty position. A null image
 * draws nothing.
 */
package com.symerex.client.sys.paint;

import com.symerex.client.sys.Paint;

public class ImgPaintOp extends XYValue implements Paint.PaintOp {
    public final Object image;

    public ImgPaintOp(Object img) {
        super(0, 0);
        image = img;
    }

    protected ImgPaintOp(Object img, int x, int y) {
        super(x, y);
        this.image = img;
    }

    public void paint(PaintContext ctx) {
        if (image != null) {
            ctx.renderImage(image, tx, ty);
        }
    }
}
