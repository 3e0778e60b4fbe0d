package com.symerex.client.luaj;

import java.util.Calendar;
import java.util.TimeZone;

import org.luaj.vm2.Buffer;
import org.luaj.vm2.LuaNumber;
import org.luaj.vm2.LuaString;
import org.luaj.vm2.LuaTable;
import org.luaj.vm2.LuaValue;
import org.luaj.vm2.Varargs;
import org.luaj.vm2.lib.OneArgFunction;
import org.luaj.vm2.lib.VarArgFunction;

/**
 * Java-Lua binding library for OS functions.
 * <p>
 * Installed as the global <code>os</code> table, which exports:
 * <ul>
 * <li><code>date([format [, time]])</code></li>
 * <li><code>getenv(varname)</code></li>
 * <li><code>execute(command)</code></li>
 * <li><code>exit()</code></li>
 * <li><code>time([table])</code></li>
 * <li><code>pause()</code></li>
 * </ul>
 * The platform specific behavior is implemented by derived classes.
 * The most recently created binding is kept in {@link #instance}.
 */
public abstract class OsBinding extends OneArgFunction{
	private static final int
		DATE=0,
		GETENV=1,
		EXECUTE=2,
		EXIT=3,
		TIME=4,
		PAUSE=5;
	/**
	 * Key into the lua table enumeration of function names
	 */
	public static final String OS_NAMES[] = {
		"date",
		"getenv",
		"execute",
		"exit",
		"time",
		"pause"
	};

	/**
	 * Instance of the current binding
	 */
	public static OsBinding instance;

	protected OsBinding() {
		instance = this;
	}

	/**
	 * LuaTable that holds the functions of this library
	 */
	private LuaTable os;

	public LuaValue call(LuaValue v){

		// create the table of functions for this module
		os = new LuaTable();

		for ( int i = 0, n = OS_NAMES.length; i < n; i++) {
			// i becomes the opcode, so the order of OS_NAMES must match the DATE..PAUSE constants;
			// reordering either list rebinds names to the wrong operation.
			os.set(OS_NAMES[i], new OsLibV(env,OS_NAMES[i],i,this));
		}

		// Runs after the functions are set and before the table is published, so subclasses can
		// add entries to the same os table.
		addOsDateFormatTables(os);

		// install the table of functions into the global environment as "os"
		env.set("os", os);
		return os;
	}

	/**
	 * Add os date format tables; does nothing by default.
	 * @param os currently being set up.
	 */
	protected void addOsDateFormatTables(LuaTable os){

	}

	/**
	 * Hook for formatting a date natively. The default implementation does nothing.
	 * @param lbuf buffer to put bytes into
	 * @param fmt of the string
	 * @param timeInMs java date to format
	 * @param calendar java calendar in the correct time zone and date.
	 * @return <b>true</b> if the string has been formatted here, <b>false</b> otherwise.
	 */
	protected boolean nativeStrftime(Buffer lbuf, LuaString fmt, long timeInMs, Calendar calendar){
		return false;
	}

	/**
	 * Is the date/time daylight savings. Compares the calendar's offset with the
	 * raw offset of the time zone.
	 * @param timeZone for the calendar
	 * @param timeInMs date in question
	 * @param calendar this is needed to check against timezone offset.
	 * @return <b>true</b> if it is in daylight savings date/time.
	 */
	public boolean isDaylight(TimeZone timeZone, long timeInMs, Calendar calendar){
		// Any difference between the calendar offset and the raw zone offset counts as daylight
		// time.
		return(OsDateTime.getOffset(calendar) != timeZone.getRawOffset());
	}

	/**
	 * Get an environment value
	 * @param varname for the environment variable.
	 * @param def default value for <i>varname</i>
	 * @return String representation of the environment variable, or <i>def</i> if it is not set.
	 */
	public String getenv(String varname, String def){
		// Only null falls back to def; an empty value is returned as is.
		String ret = getenv(varname);
		if(ret == null){
			return def;
		}
		else{
			return ret;
		}
	}

	/**
	 * Execute a command.
	 * @param command to execute
	 * @return <b>true</b> if the application must exit afterwards.
	 * @throws Exception if the command could not be executed
	 */
	public abstract boolean exec(String command) throws Exception;

	public abstract void exit();

	public abstract String getTimezone(TimeZone timeZone, Calendar calendar);

	/**
	 * Get an environment value
	 * @param varname for the environment variable.
	 * @return the value, or <b>null</b> if it is not set.
	 */
	public abstract String getenv(String varname);

	public abstract void pause();

	/**
	 * Current time of the platform.
	 *
	 * @param isNetworkTime set to whether the time has been updated from the network.
	 * @return the current time in milliseconds.
	 */
	public abstract long time(boolean[] isNetworkTime);

	/**
	 * Implement the instance methods for OS functions
	 */
	public final static class OsLibV extends VarArgFunction{
		public OsBinding osbinding;

		/**
		 * Creates an os function that delegates to the given OsBinding.
		 * @param env
		 * @param name
		 * @param opcode
		 * @param osbinding
		 */
		public OsLibV(LuaValue env,String name,int opcode, OsBinding osbinding){
			this.env = env;
			this.name = name;
			this.opcode = opcode;
			this.osbinding =osbinding;
		}

		public Varargs invoke(Varargs args){
			switch (opcode) {
				case DATE:{
					// optional time in seconds, defaults to now
					LuaNumber time = args.optnumber(2, null);
					// The time argument is in seconds and is scaled to milliseconds, with the
					// fraction truncated by the cast: 90.5 becomes 90500. osbinding.os is always
					// set here because call() assigns it before creating these functions.
					return OsDateTime.date(this.osbinding,this.osbinding.os,args.arg1(),
						time!=null?(long)(time.todouble()*1000):System.currentTimeMillis());
				}

				case TIME:
					// One-element array used as an out parameter; its value becomes the second
					// return value.
					boolean[] isNetworkTime = new boolean[1];
					// opttable raises a Lua error when argument 1 is neither nil nor a table.
					return varargsOf(
						OsDateTime.time(this.osbinding,args.arg1().opttable(null),isNetworkTime),
						valueOf(isNetworkTime[0]));

				case GETENV:{
					// return an Environment value with string key
					String key = args.optjstring(1,null);
					// A missing or nil name returns nil without calling getenv.
					if(key == null){
						return NIL;
					}
					String value = osbinding.getenv(key,null);
					return value != null? valueOf(value): NIL;
				}

				case EXECUTE:{
					String url = args.checkjstring(1);
					try {
						boolean mustexit = osbinding.exec(url);
						// Returns 1 when the application must exit and 0 otherwise. A failure
						// returns -1 and the exception text instead of raising a Lua error.
						return mustexit ? ONE : ZERO;
					} catch (Exception e) {
						return varargsOf(valueOf(-1),valueOf(e.toString()));
					}
				}

				case EXIT:
					osbinding.exit();
					return NONE;

				case PAUSE:
					osbinding.pause();
					return NONE;
				default:
			}
			return NONE;
		}
	}
}
