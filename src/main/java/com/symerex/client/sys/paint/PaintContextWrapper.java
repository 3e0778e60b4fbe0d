/*
 * Forwards every PaintContext call unchanged to the wrapped context, so a subclass can override
 * only the calls it wants to intercept and still reach the wrapped context through super or the
 * protected field. The depth counter that paint ops raise is a field, not a method, so nesting
 * depth is counted on the wrapper itself and never reaches the wrapped context.
 */
package com.symerex.client.sys.paint;

import com.symerex.client.sys.Paint;

/**
 * Simple PaintContext wrapper that forwards every call to the wrapped context.
 *
 */
public class PaintContextWrapper extends PaintContext {
  /**
   * The constructor does not check this for null, so a null delegate fails on the first forwarded
   * call.
   */
  protected final PaintContext wrapped;

  public PaintContextWrapper(PaintContext wrapped) {
    this.wrapped = wrapped;
  }

  /**
   * The wrapped context's answer is returned as is; TilePaintOp uses it to decide whether to paint
   * a tile.
   */
  public boolean beginClip(int clipLeft, int clipTop, int clipWidth, int clipHeight) {
    return wrapped.beginClip(clipLeft, clipTop, clipWidth, clipHeight);
  }

  public void beginVars() {
    wrapped.beginVars();
  }

  public void endClip() {
    wrapped.endClip();
  }

  public void endVars() {
    wrapped.endVars();
  }

  public void finished() {
    wrapped.finished();
  }

  public Rect getClipBounds() {
    return wrapped.getClipBounds();
  }

  public int getTranslateX() {
    return wrapped.getTranslateX();
  }

  public int getTranslateY() {
    return wrapped.getTranslateY();
  }

  public void renderFill(int x, int y, int width, int height, int color) {
    wrapped.renderFill(x, y, width, height, color);
  }

  public void renderImage(Object rawImg, int x, int y) {
    wrapped.renderImage(rawImg, x, y);
  }

  public void renderText(Paint.SysFont font, int x, int y, String chars, int start, int end) {
    wrapped.renderText(font, x, y, chars, start, end);
  }

  public void renderVideo(int x, int y, int width, int height) {
    wrapped.renderVideo(x, y, width, height);
  }

  public void setTranslation(int tx, int ty) {
    wrapped.setTranslation(tx, ty);
  }

  public void translate(int tx, int ty) {
    wrapped.translate(tx, ty);
  }

  public boolean traverseVars() {
    return wrapped.traverseVars();
  }

  public void updateVar(MetadataValue mdv, int varIndex, Paint.Param param) {
    wrapped.updateVar(mdv, varIndex, param);
  }
}
