package com.symerex.client.luaj;

import org.luaj.vm2.LuaString;
import org.luaj.vm2.LuaTable;
import org.luaj.vm2.LuaValue;
import org.luaj.vm2.lib.OneArgFunction;

/**
 * Abstract class that sets up the util functions that are platform dependent
 * to the specific platform of the running JVM.
 */
public abstract class AbstractPlatformUtils {
    public static AbstractPlatformUtils instance;

    /**
     * Installs the AbstractPlatformUtils.
     * @param globals The globals Lua table.
     * @param platformUtils The platform implementation of platform utilities.
     */
    public static void install(LuaValue globals, AbstractPlatformUtils platformUtils) {
        // Set before the checks, so Java code can use the implementation even when globals or util
        // are absent and nothing is registered in Lua.
        instance = platformUtils;
        if (globals == null || globals.isnil())
            return;
        LuaValue utilValue = globals.get("util");
        if (utilValue == null || utilValue.isnil())
            return;
        // The cast assumes util is a table, and any other non-nil value throws ClassCastException.
        // jsondecode and jsonencode are then added to it.
        LuaTable util = (LuaTable)utilValue;

        // ADD JSON HANDLING FUNCTIONS
        util.set("jsondecode", platformUtils.new JSONLibFunction("decode", JSONLibFunction.JSON_DECODE));
        util.set("jsonencode", platformUtils.new JSONLibFunction("encode", JSONLibFunction.JSON_ENCODE));

    }

    /**
     * Decode a JSON string into a LuaTable structure.
     *
     * @param encoded JSON representation as a string.
     *
     * @return LuaTable representing encoded.
     */
    public abstract LuaTable decodeJson(String encoded);

    /**
     * Encode a object into a JSON representation.
     *
     * @param obj LuaTable representation of the object to encode.
     *
     * @return JSON representation as a string.
     */
    public abstract String encodeJson(LuaTable obj);

    /**
     * OneArgFunction to enable decoding and encoding of JSON objects.
     */
    public class JSONLibFunction extends OneArgFunction {
        private final AbstractPlatformUtils outer = AbstractPlatformUtils.this;

        // Function types to register with library.
        public static final int JSON_DECODE = 1;
        public static final int JSON_ENCODE = 2;

        /**
         * name and opcode are inherited fields, and opcode selects the branch in call().
         */
        public JSONLibFunction(String name, int opcode) {
            this.name = name;
            this.opcode = opcode;
        }

        @Override
        public LuaValue call(LuaValue arg1) {
            LuaValue value = NIL;

            // Any opcode other than the two constants returns nil. The check calls raise a Lua
            // error on a wrong argument type.
            switch (opcode) {
                case JSON_DECODE:
                    String jsonString = arg1.checkjstring();
                    value = this.outer.decodeJson(jsonString);
                    // Malformed JSON decodes to null, which the script gets as nil.
                    if (value == null)
                        value = NIL;
                    break;

                case JSON_ENCODE:
                    LuaTable table = arg1.checktable();
                    value = LuaString.valueOf(this.outer.encodeJson(table));
                    break;
            }
            return value;
        }
    }
}
