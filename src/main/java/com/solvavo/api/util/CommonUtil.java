/*
 * Converts loosely typed script values into Boolean, Double or String for callers such as
 * CalendarEvents. It also holds small helpers for closing streams and for posting callbacks to the
 * script thread.
 */
package com.solvavo.api.util;

import com.solvavo.vm.Function;
import com.solvavo.vm.LuaNil;
import com.solvavo.vm.LuaTable;
import com.solvavo.vmintf.ThreadDispatcher;

import java.io.Closeable;
import java.io.IOException;

/**
 * Conversions of script values: type 0 is Boolean, 1 is Double, 2 is String. A value that cannot be
 * converted gives null.
 */
public final class CommonUtil {
    private CommonUtil() {
    }

    public static Object convertToType(Object value, int type) {
        // Java null and the script nil both count as absent for every type.
        if (value == null || value == LuaNil.nil) {
            return null;
        }
        switch (type) {
            case 0:
                if (value instanceof Boolean) {
                    return value;
                }
                // Only the exact strings "true" and "false" convert, so "TRUE" or the number 1
                // gives null.
                return "true".equals(value) ? Boolean.TRUE : "false".equals(value) ? Boolean.FALSE : null;
            case 1:
                if (value instanceof Number) {
                    return ((Number) value).doubleValue();
                }
                try {
                    // Surrounding spaces are trimmed, so " 42 " gives 42.0, while "4x" or a
                    // Boolean gives null.
                    return value instanceof String ? Double.valueOf(((String) value).trim()) : null;
                } catch (NumberFormatException e) {
                    return null;
                }
            case 2:
                if (value instanceof Number) {
                    double d = ((Number) value).doubleValue();
                    // Whole finite numbers drop the fraction: 3.0 becomes "3" and 2.5 stays "2.5",
                    // while infinity becomes "Infinity" rather than going through a long.
                    return d == Math.rint(d) && !Double.isInfinite(d) ? String.valueOf((long) d) : String.valueOf(d);
                }
                return value instanceof String || value instanceof Boolean ? value.toString() : null;
            default:
                return null;
        }
    }

    /** The converted value, or the converted default when the value cannot be converted. */
    public static Object convertToTypeOrDefault(Object value, int type, Object defaultValue) {
        Object result = convertToType(value, type);
        // The default goes through the same conversion, so a default that cannot be converted
        // still yields null.
        return result != null ? result : convertToType(defaultValue, type);
    }

    public static Object toBoolean(Object value) {
        return convertToType(value, 0);
    }

    public static void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                // An IOException on close is swallowed, so callers can use this in cleanup paths
                // without a try of their own.
                closeable.close();
            } catch (IOException e) {
                // nothing to do
            }
        }
    }

    /** Calls the callback with the table on the JS thread. */
    public static void invokeCallback(LuaTable result, Function callback) {
        ThreadDispatcher.runOnJsThread(callback, result);
    }
}
