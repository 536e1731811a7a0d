/*
 * Holds a script array in list and object entries in map; both are public and read directly by the
 * VM's conversions. getTable reports a missing key as LuaNil.nil. setTable with null removes the
 * key, because Hashtable refuses null values.
 */
package com.solvavo.vm;

import java.io.Serializable;
import java.util.Hashtable;
import java.util.Vector;

/**
 * A script array (list) or object (map); a missing key reads as LuaNil.nil.
 */
public class LuaTable implements Serializable {
    public Hashtable<Object, Object> map;
    public Vector<Object> list;

    public LuaTable() {
        this(0, 0);
    }

    public LuaTable(int arrayCap, int hashCap) {
        list = new Vector<>(arrayCap);
        map = new Hashtable<>(Math.max(hashCap, 1));
    }

    public Object getTable(Object key) {
        Object value = map.get(key);
        return value == null ? LuaNil.nil : value;
    }

    public void setTable(Object key, Object value) {
        if (value == null) {
            map.remove(key);
        } else {
            map.put(key, value);
        }
    }

    public void add(Object value) {
        list.add(value);
    }

    public int arraySize() {
        return list.size();
    }

    @Override
    public String toString() {
        // Prints whichever part is non-empty, or both joined by a space, e.g. [1, 2] {a=3}.
        return list.isEmpty() ? map.toString() : map.isEmpty() ? list.toString() : list + " " + map;
    }
}
