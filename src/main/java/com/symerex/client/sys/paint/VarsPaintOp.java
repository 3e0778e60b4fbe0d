/*
 * Binds params to variable slots of a MetadataValue. Each param's value is written into the target
 * once at construction. On each paint, a context that wants traversal gets every index and param
 * pair through updateVar before the target paints, all bracketed by beginVars and endVars.
 */
package com.symerex.client.sys.paint;

import com.symerex.client.sys.Paint;

/**
 * A PaintOp implementation covering the params paint ops.
 *
 */
public class VarsPaintOp implements Paint.PaintOp {
  private MetadataValue subop;
  private int indices[] = null;
  private Paint.Param params[] = null;
  
  public VarsPaintOp(MetadataValue mdv, int[] indices, Paint.Param[] params) {
    // Entries beyond the shorter array are dropped.
    this(mdv, indices, params, Math.min(indices.length, params.length));
  }
  
  public VarsPaintOp(MetadataValue mdv, int[] indices, Paint.Param[] params, int length) {
    subop = mdv;
    this.indices = new int[length];
    this.params = new Paint.Param[length];
    System.arraycopy(indices, 0, this.indices, 0, length);
    System.arraycopy(params, 0, this.params, 0, length);
    
    // initialize values from parameter value
    for (int i = 0; i < length; ++i) {
      // This reads the caller's arrays, not the copies, but the first length entries are the same.
      mdv.set(indices[i], params[i].get().value());
    }
  }
  
  public void paint(PaintContext pc) {
    pc.beginVars();
    if (pc.traverseVars()) {
      int len = params.length;
      for (int i = 0; i < len; ++i) {
        Paint.Param p = params[i];
        pc.updateVar(subop, indices[i], p);
      }
    }
    subop.paint(pc);
    pc.endVars();
  }
}
