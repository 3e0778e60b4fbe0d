/*
 * Exposes a Lua library table named mdadrm whose one function, init, only writes a debug log line.
 * The constructor loads the native mda-jni library. call() builds the table, sets it in the
 * environment and marks it as loaded in the package library, so require returns the same table.
 */
package com.symerex.client.luaj.android;

import android.content.Context;
import android.util.Log;

import com.symerex.client.sys.Sys;

import org.luaj.vm2.LuaFunction;
import org.luaj.vm2.LuaTable;
import org.luaj.vm2.LuaValue;
import org.luaj.vm2.Varargs;
import org.luaj.vm2.lib.PackageLib;
import org.luaj.vm2.lib.VarArgFunction;
import org.luaj.vm2.lib.ZeroArgFunction;

public class AndroidMDADrm extends ZeroArgFunction 
{
    public static final boolean DEBUG = true;
    public static final String TAG = "AndroidMDADRM";
    /**
     * msg must be non-null, because toString is called on it.
     */
    public static void debugMsg(Object msg) { 
        Log.d(TAG, msg.toString()); 
    };

    /**
     * Opcode bound to init; newBinding switches on it.
     */
    public static final int INIT            = 1;

    static final String KEYSTORE_FILE = "mobifile";

    // JNI function that creates an MDA instance
    public native long nativeMDACreate(String keyStorePath);
    // just check the jni is working
    public native long nativeTest();

    private byte[] m_mkpublicKey = null;
    private byte[] m_cert = null;
    private Context m_context;

    public AndroidMDADrm(Context cxt, Sys s) {
        m_context = cxt;
        // System.loadLibrary throws UnsatisfiedLinkError when the library cannot be found, and
        // construction then fails.
        System.loadLibrary("mda-jni");

        debugMsg(" MDA CREATED ###");
    }

    public void init() {
        debugMsg(" INIT CALLED ");
    }

   @Override
   public LuaValue call() {
        LuaTable t = new LuaTable();
        t.set("init",        newBinding(INIT));
        // env is the environment this function was loaded into, so mdadrm becomes a global there.
        env.set("mdadrm", t);
        PackageLib.instance.setIsLoaded("mdadrm", t);
        return t;
    }

    /**
     * Return a new mdadrm library function instance.
     * 
     * @param op
     *            opcode for this library function.
     * @return new library function instance.
     */
    private final LuaFunction newBinding(final int op) {
        // An unknown op does nothing, and every call returns no values.
        return new VarArgFunction() {
            public Varargs invoke(Varargs args) {
                switch (op) {
                case INIT: init(); break;
                }
                return NONE;
            }
        };
    }
}
