/*
 * Rectangle paint operation that fills its area with one colour. set updates both the inherited
 * geometry and the colour through RGBValues.
 */
package com.symerex.client.sys.paint;

import com.symerex.client.sys.Paint;

public class FillPaintOp extends RectValue implements Paint.PaintOp {
	public int rgb;

    public FillPaintOp(int rgb, int x, int y, int w, int h) {
		super(x, y, w, h);
        this.rgb = RGBValues.setRgb(0, 11, rgb);
    }

    public void paint(PaintContext ctx) {
	ctx.renderFill(rgb, x, y, w, h);
    }

    public void set(int var, int val) {
		super.set(var, val);
		rgb = RGBValues.setRgb(rgb, var, val);
	}

}
