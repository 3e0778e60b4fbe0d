/*
 * A registry that hands the Android context and the shared Sys given to its constructor to each
 * DynamicLib passed to onRegister, by calling that library's own onRegister with them.
 */
package com.symerex.client.luaj.android;

import android.content.Context;

import com.symerex.client.luaj.DynamicLib;
import com.symerex.client.luaj.DynamicLibRegistry;
import com.symerex.client.sys.Sys;

/** Dynamic lib registry, delegates event to dynamic libs
 */
public class AndroidDLRegistry extends DynamicLibRegistry {
    private Context act;
    private Sys sys;

    public AndroidDLRegistry(Context act, Sys sys) {
        this.act = act;
        this.sys = sys;
    }


    protected void onRegister(DynamicLib lib) {
        lib.onRegister(act, sys);
    }
}
