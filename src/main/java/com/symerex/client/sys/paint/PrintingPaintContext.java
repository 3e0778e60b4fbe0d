/*
 * Prints every variable update to standard output. It always reports traversal, so updates reach
 * it, but forwards them only when the wrapped context wants traversal.
 */
package com.symerex.client.sys.paint;

import com.symerex.client.sys.Paint;

/**
 * Context wrapper that prints to stdout.
 *
 */
public class PrintingPaintContext extends PaintContextWrapper {
  
  public PrintingPaintContext(PaintContext ppc) {
    super(ppc);
  }
  
  public boolean traverseVars() {
    return true;
  }
  
  public void updateVar(MetadataValue mdv, int varIndex, Paint.Param param) {
    System.out.println("Using param " + param + " with value " + param.get().value() +
        " for " + varIndex + " param of " + mdv);
    if (super.traverseVars()) {
      super.updateVar(mdv, varIndex, param);
    }
  }
}
