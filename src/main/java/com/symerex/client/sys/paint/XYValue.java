package com.symerex.client.sys.paint;

/**
 * Support for ops that support mutable values of x and y.
 *
 */
public abstract class XYValue implements MetadataValue {
  public int tx;
  public int ty;
  
  public XYValue(int tx, int ty) {
    this.tx = tx;
    this.ty = ty;
  }
  
  public abstract void paint(PaintContext pc);
  
  /**
   * Only 0 and 1 are handled and others are ignored. Subclasses can therefore pass their unhandled
   * indices up safely.
   */
  public void set(int varIndex, int value) {
    switch(varIndex) {
      case 0:
        tx = value;
        break;
      case 1:
        ty = value;
        break;
    }
  }
}
