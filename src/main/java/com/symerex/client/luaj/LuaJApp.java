package com.symerex.client.luaj;

import com.symerex.client.sys.Callback;
import com.symerex.client.sys.Schedule;
import com.symerex.client.sys.Sys;

import org.luaj.vm2.LuaString;
import org.luaj.vm2.LuaTable;
import org.luaj.vm2.LuaThread;
import org.luaj.vm2.LuaValue;
import org.luaj.vm2.Varargs;
import org.luaj.vm2.lib.BaseLib;
import org.luaj.vm2.lib.CoroutineLib;
import org.luaj.vm2.lib.MathLib;
import org.luaj.vm2.lib.PackageLib;
import org.luaj.vm2.lib.StringLib;
import org.luaj.vm2.lib.TableLib;

/**
 * Runs a luaj application on the Sys binding <code>Sys</code>:
 * the init and main scripts are loaded with <code>require</code>
 * from the schedule task queue.
 */
public class LuaJApp implements Callback {
	public static String INIT = "init.lua";
	public static String SCRIPT = "main.lua";
	public final LuaValue _G;

	protected void status(String message) {
		System.out.println("LuaJApp: " + message);
	}

	/** Construct using the default globals */
	public LuaJApp() {
		// The delegated constructor already sets the globals, and the standard libraries are then
		// loaded into that same table.
		this(new LuaTable());
		LuaThread.setGlobals(_G);
		_G.load(new BaseLib());
		_G.load(new PackageLib());
		_G.load(new MathLib());
		_G.load(new TableLib());
		_G.load(new StringLib());
		_G.load(new CoroutineLib());
	}

	/** Construct with custom globals */
	public LuaJApp(LuaValue _G) {
		this._G = _G;
		LuaThread.setGlobals(_G);
	}

	/** Installs the Sys binding into the globals */
	public void setup(Sys sys) {
		SysBinding.install(_G, sys);
	}

	/** Sets a string property on the table if it has no value yet */
	public void setPropertyIfUnset(LuaValue table, String field, String value) {
		if (value != null) {
			LuaValue key = LuaString.valueOf(field);
			if (table.get(key).isnil())
				table.set(key, LuaString.valueOf(value));
		}
	}

	/** Queues the init and main scripts for execution */
	public void main(Sys sys) {
		Schedule schedule = sys.schedule;
		// Both run in queue order, init first. INIT and SCRIPT are read here, so changing them
		// matters only before main().
		schedule.queue(this, new Object[] { INIT, Boolean.FALSE  }, 0L);
		schedule.queue(this, new Object[] { SCRIPT, Boolean.TRUE }, 0L);
	}

	/** Internal callback on main thread */
	public void call(Object[] args) {
		String script = (String)args[0];
		boolean required = ((Boolean)args[1]).booleanValue();
		try {
			// require takes a module name, so "main.lua" becomes "main".
			LuaValue name = LuaValue.valueOf(script.endsWith(".lua") ? script.substring(0, script.length()-4) : script);
			Varargs results = _G.get("require").invoke(name);
			// Only the required script reports a result other than exactly true.
			if (required && results.arg1() != LuaValue.TRUE )
				status("script '" + script + "' returned "+results);
		} catch (Throwable t) {
			// Catching Throwable keeps a failing script from propagating into the schedule. Only
			// the required script's error is reported.
			if (required)
				status("script '" + script + "' threw " + t);
		}
	}

	/** Called to shutdown the application */
	public void shutdown() {
		status("shutting down");
	}
}
