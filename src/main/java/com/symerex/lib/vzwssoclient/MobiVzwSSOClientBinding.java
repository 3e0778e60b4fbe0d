package com.symerex.lib.vzwssoclient;

import com.symerex.client.sys.Callback;
import com.symerex.client.sys.Schedule;
import com.symerex.client.sys.Sys;

import org.luaj.vm2.LuaFunction;
import org.luaj.vm2.LuaTable;
import org.luaj.vm2.LuaValue;
import org.luaj.vm2.Varargs;
import org.luaj.vm2.lib.VarArgFunction;
import org.luaj.vm2.lib.ZeroArgFunction;

/**
 * JSE base class to provide lua access to MobiVzwSSOClient api.
 */
public abstract class MobiVzwSSOClientBinding extends ZeroArgFunction {
	
	/** Reference to the MobiVzwSSOClient implementation. */
	private final MobiVzwSSOClient impl = getImplementation();
	
	/**
	 * Returns the MobiVzwSSOClient platform specific implementation.
	 * <p>
	 * This method must be overriden by each platform's library module.
	 * 
	 * @return the platform specific implementation object
	 */
	protected abstract MobiVzwSSOClient getImplementation();
	
	/**
	 * Must be assigned before any token callback runs, because run() dereferences it.
	 */
	public static Sys sys;
	
	/**
	 * Given to the implementation as a Runnable and to the scheduler as a Callback; the Lua
	 * function is invoked with no arguments and the result array is ignored.
	 */
	static class TokenAvailableCallback implements Callback, Runnable {
		final LuaValue cb;
		public TokenAvailableCallback(LuaValue cb) {
			this.cb = cb;
		}
		@Override
		public void call(Object[] result) {
			cb.invoke();
		}
		// queues this callback on the scheduler, which then dispatches it via call()
		@Override
		public void run() {
			sys.schedule.queue(this, null, 2);
		}
	}
	
	// getToken()
	final static public int GETTOKEN = 1;
	// invalidateToken()
	final static public int INVALIDATETOKEN = 2;
	
	/**
	 * Create and return new binding closure wrapping a particular implementation method.
	 * <p>
	 * On failure the binding returns false followed by the error code or the error string.
	 * 
	 * @param op the operation to wrap
	 * @return the newly created binding closure
	 */
	private final LuaFunction newBinding(final int op) {
		return new VarArgFunction() { @Override
		public Varargs invoke(Varargs args) {
			Varargs result;
			switch (op) {
				case GETTOKEN: try {
					LuaFunction lf = args.optfunction(1, null);
					TokenAvailableCallback callback =
						lf != null ? new TokenAvailableCallback(lf) : null;
					Object[] res = impl.getToken(callback);
					// The implementation must return at least two elements; a wrong element type
					// throws here and is reported as false plus the message text.
					String token = (String) res[0];
					Schedule.Task task = (Schedule.Task) res[1];
					result = varargsOf(token != null ? valueOf(token) : NIL,
									   task != null ? userdataOf(task) : NIL);
				}
				catch (VzwSsoTokenException vste) {
					// Token errors return false plus a numeric code that matches the ERROR_*
					// constants in the module table; any other failure returns false plus text.
					result = varargsOf(FALSE, valueOf(vste.errorCode));
				} catch (Throwable t) { result = varargsOf(FALSE, valueOf(t.toString())); } break;
				case INVALIDATETOKEN: try {
					impl.invalidateToken();
					result = TRUE;
				} catch (Throwable t) { result = varargsOf(FALSE, valueOf(t.toString())); } break;
				default:
					// Unreachable for closures built in call(), which only passes GETTOKEN or
					// INVALIDATETOKEN; any other op yields no values.
					result = NONE;
			}
			return result;
		}};
	}
	
	/** Create and wire up all interface elements of the vzwssoclient module. */
	@Override
	public LuaValue call() {
		final LuaTable module = new LuaTable();
		module.set("VERSION",          MobiVzwSSOClient.VERSION);
		module.set("getToken",          newBinding(GETTOKEN));
		module.set("invalidateToken",   newBinding(INVALIDATETOKEN));
		module.set("ERROR_NO_ROW",    VzwSsoTokenException.ROW_MISSING);
		module.set("ERROR_NO_COLUMN", VzwSsoTokenException.COLUMN_MISSING);
		module.set("ERROR_NULL_TOKEN", VzwSsoTokenException.NULL_TOKEN);
		// The module is also stored as a global, so scripts can reach it without keeping the
		// return value.
		env.set("mobivzwssoclient", module);
		return module;
	}
}
