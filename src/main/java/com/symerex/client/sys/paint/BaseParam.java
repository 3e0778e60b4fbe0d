/*
 * Holds a variable's current value; set passes the old value and the shared g_animTime to the new
 * value's init before replacing it.
 */
package com.symerex.client.sys.paint;

import com.symerex.client.sys.Paint;

public class BaseParam implements Paint.Param {
	public static int g_animTime;
	protected Paint.Value val;

	public BaseParam(int dval) {
		this.val = new ConstValue(dval);
	}

	public Paint.Value get() {
		return this.val;
	}

	public void set(Paint.Value val) {
		val.init(this.val, g_animTime);
		this.val = val;
	}
}
