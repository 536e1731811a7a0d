/*
 * Answers the voltmx namespace's calls by method name, using the first argument or LuaNil.nil when
 * none is given. Names outside the switch, and the index-based execute, produce no useful result.
 */
package com.solvavo.api;

import android.content.Context;
import android.util.Base64;

import com.solvavo.android.KonyApplication;
import com.solvavo.api.io.RawBytes;
import com.solvavo.api.util.CommonUtil;
import com.solvavo.libintf.Library;
import com.solvavo.vm.Function;
import com.solvavo.vm.LuaNil;
import com.solvavo.vm.LuaTable;

/**
 * The voltmx namespace's own methods: type, print and the conversions between RawBytes and base64.
 */
public class LibraryImpl implements Library {
    static int activityStatusCode;
    final Context context;

    public LibraryImpl(Context context) {
        this.context = context;
    }

    @Override
    public Object[] execute(String methodName, Object[] args) {
        // A call with no arguments therefore reports "null" from type().
        Object arg = args.length > 0 ? args[0] : LuaNil.nil;
        switch (methodName) {
            case "type":
                return new Object[]{typeOf(arg)};
            case "print":
                StringBuilder text = new StringBuilder();
                for (Object a : args) {
                    Object shown = CommonUtil.convertToType(a, 2);
                    // A space is added only once text is non-empty, so an empty first value gives
                    // no leading space before the second.
                    text.append(text.length() > 0 ? " " : "").append(shown != null ? shown : a);
                }
                KonyApplication.getKonyLoggerInstance().log(3, "JSPrint", text.toString());
                return null;
            case "convertToRawBytes":
                return arg instanceof String
                        ? new Object[]{new RawBytes(Base64.decode((String) arg, Base64.DEFAULT), 0)} : null;
            case "convertRawBytes":
            case "convertToBase64":
                // convertRawBytes and convertToBase64 share this path; a String is encoded with
                // the platform charset, so "hi" gives "aGk=" under NO_WRAP, with no line breaks.
                byte[] bytes = arg instanceof RawBytes ? ((RawBytes) arg).getBytes()
                        : arg instanceof String ? ((String) arg).getBytes() : null;
                return bytes == null ? null : new Object[]{Base64.encodeToString(bytes, Base64.NO_WRAP)};
            default:
                return null;
        }
    }

    /**
     * Only Double counts as a number: typeOf(3.0) is "number", while an Integer 3 falls through to
     * "userdata".
     */
    private static String typeOf(Object value) {
        if (value instanceof String) {
            return "string";
        } else if (value instanceof Double) {
            return "number";
        } else if (value instanceof Boolean) {
            return "boolean";
        } else if (value instanceof Function) {
            return "function";
        } else if (value == LuaNil.nil) {
            return "null";
        } else if (value instanceof LuaTable) {
            return "object";
        }
        return "userdata";
    }

    @Override
    public Object[] execute(int methodId, Object[] args) {
        // Every index gives an empty array, so callers must dispatch by name.
        return new Object[0];
    }

    @Override
    public String getNameSpace() {
        return "voltmx";
    }

    @Override
    public String[] getMethods() {
        return new String[]{"type", "print", "convertRawBytes", "convertToRawBytes", "convertToBase64"};
    }
}
