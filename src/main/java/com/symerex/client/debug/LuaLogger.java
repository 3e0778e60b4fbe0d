package com.symerex.client.debug;

import com.symerex.client.sys.Callback;
import com.symerex.client.sys.Schedule;

import org.luaj.vm2.LuaValue;

/**
 * Class used to send logs to the Lua global logging facility.
 * <P>
 * This is a singleton class used to pass a message asynchronously to the global Lua logging
 * API over the main task queue.
 */
public class LuaLogger implements Callback {
    /**
     * Created eagerly, so get() never returns null. log() still needs init() to have run first:
     * until then sched is null and queueing throws a NullPointerException.
     */
    private static final LuaLogger instance = new LuaLogger();

    private LuaValue globals;
    private Schedule sched;

    /**
     * Static class initialization.
     *
     * @param sched Main Schedule task queue to run the lua logging function.
     * @param globals LuaValue containing any global functions and variables we need the
     *        logging API. It is expected the API is in the "util.log" variable in globals.
     */
    public static synchronized void init(Schedule sched, LuaValue globals) {
        instance._init(sched, globals);
    }

    /**
     * Private constructor
     */
    private LuaLogger() {
    }

    /**
     * Private instance initializer
     *
     * @param sched Main Schedule task queue to run the lua logging function.
     * @param globals LuaValue containing any global functions and variables we need the
     *        logging API. It is expected the API is in the "util.log" variable in globals.
     */
    private void _init(Schedule sched, LuaValue globals) {
        this.sched = sched;
        this.globals = globals;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void call(Object[] args) {
        // The actual lua logging function.  Note that args will contain an object array with
        // all the strings to be logged.  We just need to convert them to LuaValues and wrap.
        LuaValue log = globals.get("util").get("log");
        // Runs later on the schedule with the five strings from log(). Each element goes through
        // toString(), so a null argument to log() fails here, not at the call site.
        LuaValue[] v = new LuaValue[args.length];
        for (int i = 0; i < args.length; ++i)
            v[i] = LuaValue.valueOf(args[i].toString());
        // util.log receives them as separate arguments in the order class, level, location, name,
        // value.
        log.invoke(v);
    }

    /**
     * Get the singleton instance for this class.
     *
     * @return The singleton object.
     */
    public static LuaLogger get() {
        return instance;
    }

    /**
     * Lua logging function. This will queue the log to be sent on the main Schedule task queue.
     *
     * @param clazz The class being logged from.
     * @param level The logging level.
     * @param location The location being logged from.
     * @param name The name of the logged entry.
     * @param value The logged value.
     */
    public void log(
            String clazz, String level, String location, String name, String value) {
        sched.queue(this, new String[] {clazz, level, location, name, value}, 6L);
    }
}
