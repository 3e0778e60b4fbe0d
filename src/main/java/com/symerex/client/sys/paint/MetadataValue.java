package com.symerex.client.sys.paint;

import com.symerex.client.sys.Paint;

/** 
 * A PaintOp whose attributes can be set by type.
 */
public interface MetadataValue extends Paint.PaintOp {
		/**
		 * The implementations here ignore types they do not handle.
		 */
		public void set(int type, int value);
}
