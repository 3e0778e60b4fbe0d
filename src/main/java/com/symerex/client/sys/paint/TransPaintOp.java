/*
 * Paints its sub-op shifted by (tx, ty), which XYValue.set can change, then undoes the shift; it
 * skips painting at depth 64.
 */
package com.symerex.client.sys.paint;

import com.symerex.client.sys.Paint;

/**
 * A PaintOp for translations.
 *
 */
public class TransPaintOp extends XYValue implements Paint.PaintOp {
  private Paint.PaintOp subop;
  
  public TransPaintOp(Paint.PaintOp subop, int x, int y) {
    super(x, y);
    this.subop = subop;
  }
  
  public void paint(PaintContext pc) {
    if (subop != null && pc.depth < 64) {
      pc.depth++;
      pc.translate(tx, ty);
      subop.paint(pc);
      pc.translate(-tx, -ty);
      pc.depth--;
    }
  }
}
