package com.symerex.client.sys.paint;

/**
 * A Rect is a 2 dimensional region.  It is specified as a start
 * and end point in both x and y.
 *
 */
public class Rect {
  public int left;
  public int right;
  public int top;
  public int bottom;
  
  /**
   * Calls #clear.
   */
  public Rect() {
    clear();
  }
  
  /**
   * Set this rectangle to the rect described by the four coords.
   */
  public Rect(int left, int top, int right, int bottom) {
    this.left = left;
    this.top = top;
    this.right = right;
    this.bottom = bottom;
  }
  
  /**
   * Copies the coordinates from {@code r}.
   */
  public Rect(Rect r) {
    this.left = r.left;
    this.top = r.top;
    this.right = r.right;
    this.bottom = r.bottom;
  }
  
  /**
   * Resets this rectangle to an empty rectangle.
   */
  public void clear() {
    // Sentinels leave the rect empty (right < left), so a later union simply takes the other
    // rect's coordinates.
    left = top = Integer.MAX_VALUE;
    right = bottom = Integer.MIN_VALUE;
  }
  
  /**
   * Subtract {@code r} from this rectangle and modify the coords in-place.
   * <p>
   * This is a conservative removal: the result may still cover parts of
   * {@code r}.  An edge is only moved in these cases:
   * <ul>
   * <li>{@code r} spans this rect from left to right and overlaps its top
   *     or bottom edge; that edge is moved to the edge of {@code r}.
   * <li>{@code r} spans this rect from top to bottom and overlaps its left
   *     or right edge; that edge is moved to the edge of {@code r}.
   * </ul>
   * Note that none of these conditions match if {@code r} 'punches a hole'
   * into this rectangle.  The result may need to be considered 'empty' if
   * {@code r} completely covers it.
   */
  public void conservativelySubtract(Rect r) {
    // First case: r spans the full width. Example: this (0,0)-(10,10), r (0,-5)-(10,4) moves top
    // to 4.
    if ((r.left <= left) && (r.right >= right)) {
      if ((top < r.bottom) && (r.top <= top)) {
        top = r.bottom;
        // bottom doesn't move.
      }
      if ((r.bottom >= bottom) && (r.top <= bottom)) {
        // top doesn't move
        bottom = r.top;
      }
    }
    // Second case: r spans the full height. It runs after the first case, so it tests any edges
    // that case already moved.
    if ((r.top <= top) && (r.bottom >= bottom)) {
      if ((right > r.left) && (r.right >= right)) {
        right = r.left;
        // left doesn't move
      }
      if ((left < r.right) && (r.left <= left)) {
        // right doesn't move
        left = r.right;
      }
    }
  }
  
  /**
   * Returns a string describing the current state of the rect.  Note
   * that area for an empty rect is not defined.
   */
  public String debugToString() {
    return empty() ? "empty" :
                     "(" + left + ", " + top + ") to (" + right + ", " + bottom + ")";
  }
  
  /**
   * Returns true if {@code right <= left || bottom <= top}.
   */
  public final boolean empty() {
    return right <= left || bottom <= top;
  }
  
  public boolean equals(Object obj) {
    if (this == obj) {
      return true;
    }
    if (!(obj instanceof Rect)) {
      return false;
    }
    Rect r = (Rect) obj;
    // all empty rects are equal regardless of their coordinates
    return empty() ? r.empty() :
                     (left == r.left &&
                      top == r.top &&
                      right == r.right &&
                      bottom == r.bottom);
  }
  
  public int hashCode() {
    // Empty rects hash to 0 to agree with equals, which treats all empty rects as equal. The
    // shifts may overflow, which only affects the distribution.
    return empty() ? 0 : left + (top << 16) + (right << 8) + (bottom << 24);
  }
  
  /**
   * Only meaningful when not empty. After clear() the subtraction wraps, and the result is 1.
   */
  public final int height() {
    return bottom - top;
  }
  
  /**
   * Set this rectangle to the intersection of {@code r} and the rectangle defined
   * by {@code x, y, width} and {@code height}.
   * 
   * @return true if the resulting rectangle has intersecting non-zero area, false otherwise.
   */
  public boolean setIntersectXYWH(Rect r, int x, int y, int width, int height) {
    // x + width and y + height must stay within int range or the edges wrap.
    int xr = x + width;
    int yb = y + height;
    
    int lf = r.left;
    int tp = r.top;
    int rt = r.right;
    int bt = r.bottom;
    
    // Each edge is clamped to the inner one. Example: r (0,0)-(100,50) with 20,10,200,20 gives
    // (20,10)-(100,30). The result is stored even when empty, so callers check the return value.
    if (lf <= x) lf = x;
    if (tp <= y) tp = y;
    if (rt >= xr) rt = xr;
    if (bt >= yb) bt = yb;
    
    left = lf;
    top = tp;
    right = rt;
    bottom = bt;
    
    return rt > lf && bt > tp;
  }
  
  /**
   * Modify this rectangle to cover the union of the original and {@code r}.
   */
  public void union(Rect r) {
    // An empty r changes nothing. An empty this is replaced, not merged, so its sentinel
    // coordinates never widen the result.
    if (r.empty()) return;
    if (empty()) {
      left = r.left;
      right = r.right;
      top = r.top;
      bottom = r.bottom;
    } else {
      if (r.left < left) left = r.left;
      if (r.right > right) right = r.right;
      if (r.top < top) top = r.top;
      if (r.bottom > bottom) bottom = r.bottom;
    }
  }
  
  public final int width() {
    return right - left;
  }
}
