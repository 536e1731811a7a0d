/*
 * Converts between script tables and JSON through org.json. serialize turns a table into a
 * JSONArray or JSONObject recursively and returns its text. convert parses text with JSONTokener
 * and rebuilds tables recursively. Null values map to LuaNil.nil in both directions.
 */
package com.solvavo.hybrid;

import com.solvavo.vm.LuaNil;
import com.solvavo.vm.LuaTable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import java.util.Iterator;
import java.util.Map;

/** Converts between script tables and the JSON text that crosses to and from web pages. */
public final class HybridDataConverter {

    /** The table as JSON text: an array when it has only list items, else an object. */
    public static String serialize(LuaTable table, int mode) {
        // toJson of a table yields an array, an object or JSONObject.NULL, so the text is "[...]",
        // "{...}" or "null".
        return String.valueOf(toJson(table));
    }

    private static Object toJson(Object value) {
        if (value instanceof LuaTable) {
            LuaTable table = (LuaTable) value;
            try {
                // A table without keyed entries becomes an array, even when it is empty, so an
                // empty table gives "[]".
                if (table.map.isEmpty()) {
                    JSONArray array = new JSONArray();
                    for (Object item : table.list) {
                        array.put(toJson(item));
                    }
                    return array;
                }
                JSONObject object = new JSONObject();
                // In a mixed table, list items are keyed by their zero-based index. For example,
                // list [a, b] with {x: 1} gives {"0":"a","1":"b","x":1}. Keyed entries are written
                // afterwards, so a key "0" replaces list item 0.
                for (int i = 0; i < table.list.size(); i++) {
                    object.put(String.valueOf(i), toJson(table.list.get(i)));
                }
                for (Map.Entry<Object, Object> entry : table.map.entrySet()) {
                    object.put(String.valueOf(entry.getKey()), toJson(entry.getValue()));
                }
                return object;
            } catch (JSONException e) {
                // Each nested table catches its own exception, so only the table being built at
                // that depth becomes null; its parent keeps its other entries.
                return JSONObject.NULL;
            }
        }
        // Strings, numbers and booleans pass unchanged for org.json to render.
        return value == null || value == LuaNil.nil ? JSONObject.NULL : value;
    }

    /** The JSON text as script values (tables, Double, String, Boolean, LuaNil.nil); null for none or bad text. */
    public static Object convert(String json, int mode) {
        if (json == null) {
            return null;
        }
        try {
            // nextValue reads one value, so scalar text such as "5" yields 5.0 and a quoted string
            // yields a String.
            return fromJson(new JSONTokener(json).nextValue());
        } catch (JSONException e) {
            // Malformed text gives null, the same result as null input.
            return null;
        }
    }

    private static Object fromJson(Object value) throws JSONException {
        if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            LuaTable table = new LuaTable();
            for (int i = 0; i < array.length(); i++) {
                table.add(fromJson(array.get(i)));
            }
            return table;
        }
        if (value instanceof JSONObject) {
            JSONObject object = (JSONObject) value;
            LuaTable table = new LuaTable();
            // Object keys come back as keyed entries only, so {"0":"a"} from a mixed table returns
            // as key "0", not as a list item.
            for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
                String key = keys.next();
                table.setTable(key, fromJson(object.get(key)));
            }
            return table;
        }
        if (value instanceof Number) {
            // Every number comes back as Double, so 3 becomes 3.0.
            return ((Number) value).doubleValue();
        }
        // Strings and Booleans pass through unchanged.
        return value == JSONObject.NULL ? LuaNil.nil : value;
    }
}
