package com.solvavo.js.api;

import java.io.Serializable;
import java.util.Hashtable;

/**
 * The Java peer of a script object of a native class; its properties are read and written here.
 */
public class KonyJSObject implements Serializable {
    protected long nativeHandle;
    private final Hashtable<Object, Object> properties = new Hashtable<>();

    public Object getTable(Object key) {
        return properties.get(key);
    }

    public void setTable(Object key, Object value) {
        if (value == null) {
            properties.remove(key);
        } else {
            properties.put(key, value);
        }
    }
}
