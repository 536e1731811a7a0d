/*
 * Keeps script key/value text in a private SharedPreferences file and dispatches each voltmx.store
 * call by method name to a read or a committed edit of that file. Every call looks the preferences
 * up again, so no state is held between calls. The arg and key helpers check the argument count
 * and convert each argument, throwing a LuaError before any read or write when an argument is
 * missing or can't be converted.
 */
package app.imaging;

import android.content.Context;
import android.content.SharedPreferences;

import com.solvavo.android.KonyMain;
import com.solvavo.api.util.CommonUtil;
import com.solvavo.vm.LuaError;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The store behind voltmx.store: text items by key in the app's preferences, so they outlive the
 * activity. Keys are numbered in sorted order for key(index).
 */
public final class LocalStorage {
    private static final String PREFS = "LocalStorage";

    private static SharedPreferences prefs() {
        return KonyMain.getAppContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /** Runs key(index), getItem(key), setItem(key, value), removeItem(key), clear() or length(). */
    public Object[] execute(String method, Object[] args) {
        switch (method) {
            case "key": {
                // The index is converted, cast to Double and truncated. With stored keys "b" and
                // "a", key(0) gives "a" and key(2) gives null, as does an index that can't be
                // converted.
                Object index = CommonUtil.convertToType(arg(method, args, 0), 1);
                List<String> keys = new ArrayList<>(prefs().getAll().keySet());
                Collections.sort(keys);
                int i = index == null ? -1 : ((Double) index).intValue();
                return i >= 0 && i < keys.size() ? new Object[]{keys.get(i)} : null;
            }
            case "getItem":
                return new Object[]{prefs().getString(key(method, args), null)};
            case "setItem": {
                String key = key(method, args);
                Object value = CommonUtil.convertToType(arg(method, args, 1), 2);
                if (value == null) {
                    throw new LuaError(101, "Error", "Invalid value for voltmx.store.setItem()");
                }
                // commit() writes synchronously, so a getItem or length that follows sees the
                // change.
                prefs().edit().putString(key, (String) value).commit();
                return null;
            }
            case "removeItem":
                prefs().edit().remove(key(method, args)).commit();
                return null;
            case "clear":
                prefs().edit().clear().commit();
                return null;
            case "length":
                // Counts every entry in the preferences file and returns the count as a double for
                // the script.
                return new Object[]{(double) prefs().getAll().size()};
            default:
                return null;
        }
    }

    private static Object arg(String method, Object[] args, int i) {
        if (args == null || args.length <= i) {
            throw new LuaError(100, "Error", "Invalid number of arguments for voltmx.store." + method + "()");
        }
        return args[i];
    }

    private static String key(String method, Object[] args) {
        Object key = CommonUtil.convertToType(arg(method, args, 0), 2);
        if (key == null) {
            throw new LuaError(101, "Error", "Invalid key for voltmx.store." + method + "()");
        }
        return (String) key;
    }
}
