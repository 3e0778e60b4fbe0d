/*
 * Base paint context that brackets one rendering pass. Construction calls beginRendering on the
 * given BasePaint, and finished calls finishedRendering. The variable-traversal hooks do nothing.
 */
package com.symerex.client.sys.paint;

import com.symerex.client.sys.Paint;

public abstract class BaseRenderingContext extends PaintContext {
  private final BasePaint paint;

  public BaseRenderingContext(BasePaint paint) {
    this.paint = paint;
    paint.beginRendering();
  }

  public void beginVars() {}

  public void endVars() {}

  public void finished() {
    paint.finishedRendering();
  }

  public boolean traverseVars() { return false; }
  
  public void updateVar(MetadataValue mv, int level, Paint.Param debugName) {}
}
