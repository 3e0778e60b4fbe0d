package com.symerex.client.sys.paint;

import com.symerex.client.sys.Paint;

/**
 * A PaintOp implementation covering text paint ops.
 *
 */
public class TextPaintOp extends XYValue implements Paint.PaintOp {
  Paint.SysFont font;
  String chars;
  private int start;
  private int end;
  
  public TextPaintOp(Paint.SysFont font, String text, int x, int y, int start, int count)
      throws RuntimeException {
    super(x, y);
    this.font = font;
    this.chars = text;
    this.start = start;
    // end is exclusive: start 2 with count 3 gives end 5.
    this.end = start + count;
  }
  
  public void paint(PaintContext pc) {
    // Nothing is drawn for null text or for an empty or inverted range.
    if (chars != null && end > start) {
      pc.renderText(font, tx, ty, chars, start, end);
    }
  }
  
  /**
   * Indices 12-16 adjust the character range and need non-null text. Every other index goes to
   * XYValue. Cases 12 and 13 do not keep start <= end; paint then draws nothing.
   */
  public void set(int varIndex, int value) {
    switch (varIndex) {
      case 12:
        // start index
        start = Math.max(0, Math.min(value, chars.length()));
        break;
      case 13:
        // end index
        end = Math.max(0, Math.min(value, chars.length()));
        break;
      case 14:
        // single character at the index
        start = Math.max(0, Math.min(value, chars.length() - 1));
        end = start + 1;
        break;
      case 15:
        // count of characters before the end
        start = Math.max(0, end - value);
        break;
      case 16:
        // count of characters after the start
        end = Math.min(chars.length(), start + value);
        break;
      default:
        super.set(varIndex, value);
        break;
    }
  }
}
