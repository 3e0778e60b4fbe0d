/*
 * Converts between JSON text and LuaJ tables. decodeJson parses a string into nested LuaTables,
 * and encodeJson turns a table back into an org.json object or array and serialises it. Each
 * direction recurses through a per-value converter, toLua or toJson, that dispatches on type.
 * Parse and put failures are printed rather than thrown, and a failed parse yields null.
 */
package com.symerex.client.ui.android;

import com.symerex.client.luaj.AbstractPlatformUtils;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.luaj.vm2.LuaNil;
import org.luaj.vm2.LuaTable;
import org.luaj.vm2.LuaValue;
import org.luaj.vm2.Varargs;

public class AndroidPlatformUtils extends AbstractPlatformUtils {


    public LuaTable json2Lua(String str){
        LuaTable table = null;
        try {

            // Only a leading '[' selects array parsing. Anything else, including text that starts
            // with whitespace, is parsed as an object.
            if (str.startsWith("[")) {
                JSONArray jarray = new JSONArray(str);
                table = json2Lua(jarray);
            } else {
                JSONObject jobj = new JSONObject(str);
                table = json2Lua(jobj);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return table;
    }

    public LuaTable json2Lua(JSONObject obj) {
        LuaTable table = null;
        try {
            table = new LuaTable(0, obj.length());

            Iterator<String> keys = obj.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                Object value = obj.get(key);

                // JSON nulls are skipped, so the key is simply absent from the Lua table.
                if (value != JSONObject.NULL) {
                    table.set(key, toLua(value));
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
            table = null;
        }

        return table;
    }

    public LuaTable json2Lua(JSONArray array) {
        LuaTable table = null;
        try {
            table = new LuaTable(array.length(), 0);

            for (int i = 0; i < array.length(); ++i) {
                Object value = array.get(i);

                // Lua arrays are 1-based. JSON null elements are left as nil.
                if (value != JSONObject.NULL) {
                    table.set(i + 1, toLua(value));
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
            table = null;
        }

        return table;
    }

    public LuaValue toLua(Object value)
    {
    	if (value instanceof String)
    		return LuaValue.valueOf((String)value);
    	if (value instanceof Integer)
    		return LuaValue.valueOf(((Integer)value).intValue());
    	if (value instanceof Long)
    		return LuaValue.valueOf(((Long)value).longValue());
    	if (value instanceof Double)
    		return LuaValue.valueOf(((Double)value).doubleValue());
    	if (value instanceof Boolean)
    		return LuaValue.valueOf(((Boolean)value).booleanValue());
    	if (value instanceof JSONObject)
    		return json2Lua((JSONObject)value);
    	if (value instanceof JSONArray)
    		return json2Lua((JSONArray)value);
    	// Any other type yields null.
    	return null;
    }


    public JSONArray lua2JsonArray(LuaTable table)
    {
    	// The Lua length sets the element count. Filling runs from the last index down, so the
    	// first put pads the JSONArray to full length and later puts overwrite the padding.
    	int n = table.getn().checkint();
    	JSONArray array = new JSONArray();
		for (; n>0; --n)
			try {
				array.put(n-1, toJson(table.rawget(n)));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		return array;
    }

    public JSONObject lua2JsonObject(LuaTable table) { // gets complicated for tables with both array+hash elements
		JSONObject json = new JSONObject();
    	// Walks every key with next until it returns nil; each key is turned into a string with
    	// checkjstring.
    	for (LuaValue k=LuaNil.NIL; ;) {
    		Varargs n = table.next(k);
    		if ((k = n.arg1()).isnil())
    			break;
			try {
				json.put(k.checkjstring(), toJson(n.arg(2)));
			} catch (JSONException e) {
				e.printStackTrace();
			}
    	}
    	return json;
    }

    public Object lua2Json(LuaTable table)
    {
    	final int n = table.getn().checkint();
    	// A table is an array only when its length n is positive, equals the largest numeric key,
    	// and no key follows n in traversal. For example, {10,20,30} has n=3 and becomes an array.
    	// {10,20,x=1} becomes an object because x follows 2. An empty table also becomes an
    	// object.
    	if (n <= 0 || n != table.maxn() || !(table.next(LuaValue.valueOf(n)).arg1().isnil())) // must be map
    		return lua2JsonObject(table);
    	
    	return lua2JsonArray(table);
    }

    public Object toJson(LuaValue v)
    {
    	Object out = null;
    	switch (v.type()) {
    	case LuaValue.TNUMBER:
    		// Integer-typed numbers become Integer and the rest Double, so 3 gives Integer 3 and
    		// 2.5 gives Double 2.5. Nil, functions and other types leave null.
    		out = v.isinttype()?(Object)new Integer(v.toint()):new Double(v.todouble());
    		break;
    	case LuaValue.TBOOLEAN:
    		out = v.toboolean()?Boolean.TRUE:Boolean.FALSE;
    		break;
    	case LuaValue.TSTRING:
    		out = v.tojstring();
    		break;
    	case LuaValue.TTABLE:
    		out = lua2Json((LuaTable)v);
    		break;
    	}
    	return out;
    }

    @Override
    public LuaTable decodeJson(String json) {
        return json2Lua(json);
    }

    @Override
    public String encodeJson(LuaTable lua) {
        return lua2Json(lua).toString();
    }
}
