package com.symerex.lib.omniture;

import com.symerex.client.sys.Sys;

import java.util.Hashtable;

import org.luaj.vm2.LuaFunction;
import org.luaj.vm2.LuaTable;
import org.luaj.vm2.LuaValue;
import org.luaj.vm2.Varargs;
import org.luaj.vm2.lib.VarArgFunction;
import org.luaj.vm2.lib.ZeroArgFunction;

/**
 * JSE base class to provide lua access to Omniture api.
 */
public abstract class OmnitureBinding extends ZeroArgFunction {
	
	/** Reference to the Omniture implementation. */
	private final Omniture impl = getImplementation();
	
	/**
	 * Returns the Omniture platform specific implementation.
	 * <p>
	 * This method must be overriden by each platform's library module.
	 * 
	 * @return the platform specific implementation object
	 */
	protected abstract Omniture getImplementation();
	
	/**
	 * Assigned by the implementation when it is registered.
	 */
	public static Sys sys;
	
	// config(table)
	final static public int CONFIG = 1;
	// track([table])
	final static public int TRACK = 2;
	// trackLink(url, linkType, linkName [, table])
	final static public int TRACKLINK = 3;
	
	/**
	 * Copies a lua table into a Hashtable, keys and values as strings; nil gives null.
	 */
	private static Hashtable toHashtable(LuaValue t) {
		if (t.isnil()) {
			return null;
		}
		Hashtable h = new Hashtable();
		LuaValue k = NIL;
		while (true) {
			Varargs n = t.checktable().next(k);
			if ((k = n.arg1()).isnil()) {
				break;
			}
			h.put(k.tojstring(), n.arg(2).tojstring());
		}
		return h;
	}
	
	/**
	 * Create and return new binding closure wrapping a particular implementation method.
	 * <p>
	 * On success the binding returns true; on failure it returns false followed by the error string.
	 * 
	 * @param op the operation to wrap
	 * @return the newly created binding closure
	 */
	private final LuaFunction newBinding(final int op) {
		return new VarArgFunction() { @Override
		public Varargs invoke(Varargs args) {
			Varargs result;
			try {
				switch (op) {
					case CONFIG:
						impl.config(toHashtable(args.arg(1)));
						result = TRUE; break;
					case TRACK:
						impl.track(toHashtable(args.arg(1)));
						result = TRUE; break;
					case TRACKLINK:
						impl.trackLink(args.optjstring(1, null), args.optjstring(2, null),
								args.optjstring(3, null), toHashtable(args.arg(4)));
						result = TRUE; break;
					default:
						// Unreachable for closures built in call().
						result = NONE;
				}
			} catch (Throwable t) { result = varargsOf(FALSE, valueOf(t.toString())); }
			return result;
		}};
	}
	
	/** Create and wire up all interface elements of the omniture module. */
	@Override
	public LuaValue call() {
		final LuaTable module = new LuaTable();
		module.set("config",    newBinding(CONFIG));
		module.set("track",     newBinding(TRACK));
		module.set("trackLink", newBinding(TRACKLINK));
		// The module is also stored as a global, as mobivzwssoclient does.
		env.set("omniture", module);
		return module;
	}
}
