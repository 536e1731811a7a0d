/*
 * Maps the voltmx.store methods key, getItem, setItem, removeItem, clear and length onto one
 * LocalStorage object. That object is created on the first execute call and kept in a public
 * static field. Read methods return whatever LocalStorage gives back; write methods discard the
 * result and return null. Unknown names return null.
 */
package com.solvavo.js.api;

import app.imaging.LocalStorage;

import com.solvavo.android.KonyApplication;
import com.solvavo.libintf.JSLibrary;

public final class LocalStorageLibrary extends JSLibrary {
    /**
     * Public and static, so all instances share it and other classes can reach it; replacing it
     * changes the store for every caller.
     */
    public static LocalStorage localStorage = null;

    @Override
    public final String getNameSpace() {
        return "voltmx.store";
    }

    @Override
    public final Object[] execute(String methodName, Object[] arg) {

        // Created lazily on the first call, then reused.
        if (localStorage == null) {
            localStorage = new LocalStorage();
        }
        switch (methodName.intern()) {
            case "key":
                KonyApplication.getKonyLoggerInstance().log(1, "LocalStorageNative", " ENTRY " + "voltmx.store." );
                return localStorage.execute("key", arg);
            case "getItem":
                KonyApplication.getKonyLoggerInstance().log(1, "LocalStorageNative", " ENTRY " + "voltmx.store." );
                return localStorage.execute("getItem", arg);
            case "setItem":
                KonyApplication.getKonyLoggerInstance().log(1, "LocalStorageNative", " ENTRY " + "voltmx.store." );
                // The result of the write is discarded; setItem always returns null to the script.
                localStorage.execute("setItem", arg);
                return null;
            case "removeItem":
                KonyApplication.getKonyLoggerInstance().log(1, "LocalStorageNative", " ENTRY " + "voltmx.store." );
                localStorage.execute("removeItem", arg);
                return null;
            case "clear":
                KonyApplication.getKonyLoggerInstance().log(1, "LocalStorageNative", " ENTRY " + "voltmx.store." );
                localStorage.execute("clear", arg);
                return null;
            case "length":
                KonyApplication.getKonyLoggerInstance().log(1, "LocalStorageNative", " ENTRY " + "voltmx.store." );
                return localStorage.execute("length", arg);
        }

        return null;
    }
}
