package com.symerex.client.luaj;

import com.symerex.client.sys.Callback;

import org.luaj.vm2.LuaValue;

public class ClosureCallback implements Callback {
	private final LuaValue c;
	
	/**
	 * Wrapper that executes a Lua function with the callback arguments,
	 * which must be given as a Java array of LuaValue objects.
	 * @param c the Lua function to execute
	 */
	ClosureCallback(final LuaValue c) {
		this.c = c;
	}
	
	/**
	 * The incoming object is a list of LuaValues to pass to the Closure 
     * as a LuaFunction closure
	 */
	public void call(Object[] args) {
		if(args == null || args.length == 0)
			c.call();
		else {
          // The array must really be a LuaValue[]. An Object[] holding LuaValues throws
          // ClassCastException here.
          LuaValue[] lvs = (LuaValue[])args;
          c.invoke(lvs);
        }
	}
}
