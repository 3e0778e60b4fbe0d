package com.symerex.client.sys.paint;

import com.symerex.client.sys.Paint;

/**
 * A PaintOp that tiles as much of the clip area as possible using a subOp.
 * <p>
 * Tiles are anchored at the origin (generally 0,0, but can be set using
 * translations) and fill out the space in each direction with copies of
 * the tile, clipped by the clip in effect when the tileop is executed.
 * The tile is clipped by the intersection of the tile bounds and the
 * clip bounds.
 *
 */
public class TilePaintOp implements Paint.PaintOp {
  private final int sw;
  private final int sh;
  private final int sx; // x offset of the tile grid
  private final int sy; // y offset of the tile grid
  public final Paint.PaintOp subop; // to be executed for each tile
  
  /**
   * Construct a tilePaintOp using
   * 
   * @param subop the op to use for individual tiles
   * @param width the width of an individual tile
   * @param height the height of an individual tile
   * @param x1 x offset of the tile grid
   * @param y1 y offset of the tile grid
   */
  public TilePaintOp(Paint.PaintOp subop, int width, int height, int x1, int y1) {
    // Zero or negative sizes would make the modulo below divide by zero or stop the loops from
    // advancing.
    if (width < 1 || height < 1) {
      throw new IllegalArgumentException("source width and height must be positive");
    }
    this.subop = subop;
    this.sw = width;
    this.sh = height;
    this.sx = x1;
    this.sy = y1;
  }
  
  public void paint(PaintContext pc) {
    // The depth cap, shared with TransPaintOp, bounds nested op chains. The return comes before
    // the increment, so depth stays balanced.
    if (subop == null || pc.depth >= 64) {
      return;
    }
    pc.depth++;
    
    int px = pc.getTranslateX();
    int py = pc.getTranslateY();
    
    // clip bounds relative to the current translation
    Rect clip = pc.getClipBounds();
    // Clip bounds come in absolute coordinates and are converted into the current translated
    // space.
    int clipLeft = clip.left - px;
    int clipRight = clip.right - px;
    int clipTop = clip.top - py;
    int clipBottom = clip.bottom - py;
    
    // clip origin shifted by the tile grid offset
    int x0 = sx + clipLeft;
    int y0 = sy + clipTop;
    
    // first tile position on the grid at or before the clip's left/top edge;
    // the branches keep the modulo of a negative number from moving past the edge.
    int xbeg = (x0 < 0) ? clipLeft + (-x0 % sw) - sw : clipLeft - (x0 % sw);
    int ybeg = (y0 < 0) ? clipTop + (-y0 % sh) - sh : clipTop - (y0 % sh);
    
    // clip each tile to its own bounds and limit repeats to the clip
    for (int x = xbeg; x < clipRight; x += sw) {
      for (int y = ybeg; y < clipBottom; y += sh) {
        pc.setTranslation(px + x, py + y);
        // endClip runs even when beginClip returns false, so each beginClip is always paired.
        if (pc.beginClip(0, 0, sw, sh)) {
          subop.paint(pc);
        }
        pc.endClip();
      }
    }
    
    // Restore the translation absolutely, since each tile overwrote it with setTranslation.
    pc.setTranslation(px, py);
    pc.depth--;
  }
}
