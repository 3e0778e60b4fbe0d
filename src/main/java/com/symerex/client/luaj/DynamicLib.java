package com.symerex.client.luaj;

import com.symerex.client.sys.Sys;

/**
 * Interface to include in a luaj lib that can be registered at runtime.
 *
 * @see DynamicLibRegistry
 */
public interface DynamicLib {

    /**
     * Register a LuaJ library for use.
     *
     * @param globals Globals object the library is registered into
     * @param sys Sys binding available to the library
     */
    void onRegister(Object globals, Sys sys);
}
