package com.symerex.client.sys.paint;

/**
 * A Rect-valued paint op.
 *
 */
public abstract class RectValue implements MetadataValue {
  public int x;
  public int y;
  public int w;
  public int h;
  
  public RectValue(int x, int y, int w, int h) {
    this.x = x;
    this.y = y;
    this.w = w;
    this.h = h;
  }
  
  public abstract void paint(PaintContext pc);
  
  /**
   * Indices 0-3 set x, y, w and h directly. Indices 4-7 place an edge. Other indices are ignored.
   * Example: x=10 and index 4 with value 50 gives w=40.
   */
  public void set(int varIndex, int value) {
    switch(varIndex) {
      case 0:
        x = value;
        break;
      case 1:
        y = value;
        break;
      case 2:
        w = value;
        break;
      case 3:
        h = value;
        break;
      case 4:
        // right edge, keeping x
        w = value - x;
        break;
      case 5:
        // bottom edge, keeping y
        h = value - y;
        break;
      // Example: w=40 and value 100 gives x=60.
      case 6:
        // right edge, keeping the width
        x = value - w;
        break;
      case 7:
        // bottom edge, keeping the height
        y = value - h;
        break;
    }
  }
}
