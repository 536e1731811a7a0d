/*
 * Keeps form fields as a list of name/value entries, so a name may repeat and insertion order is
 * kept. Every lookup scans the list and compares names with Objects.equals, so null names match
 * each other.
 */
package com.solvavo.api.net;

import com.solvavo.api.io.RawBytes;
import com.solvavo.vm.LuaTable;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * A form-data map: names with one or more values (text, or RawBytes), kept in the order they came.
 */
public final class NetKeyValueStore {
    private static final class Entry {
        final String name;
        final Object value;
        /**
         * Null for byte values and whenever append or set is given none.
         */
        final String filename;

        Entry(String name, Object value, String filename) {
            this.name = name;
            this.value = value;
            this.filename = filename;
        }
    }

    private final List<Entry> entries = new ArrayList<>();

    public void appendBytes(String name, RawBytes value) {
        entries.add(new Entry(name, value, null));
    }

    public void append(String name, String value, String filename) {
        entries.add(new Entry(name, value, filename));
    }

    /**
     * Removes every value of the name, not just the first.
     */
    public void delete(String name) {
        entries.removeIf(e -> Objects.equals(e.name, name));
    }

    /** Puts the value in place of the name's first value and drops its others; appends when the name is new. */
    public void set(String name, String value, String filename) {
        Entry entry = new Entry(name, value, filename);
        boolean placed = false;
        // Example: [a=1, b=2, a=3] with set a=x becomes [a=x, b=2]; remove(i--) steps back so the
        // entry shifted into slot i is checked next.
        for (int i = 0; i < entries.size(); i++) {
            if (Objects.equals(entries.get(i).name, name)) {
                if (placed) {
                    entries.remove(i--);
                } else {
                    entries.set(i, entry);
                    placed = true;
                }
            }
        }
        if (!placed) {
            entries.add(entry);
        }
    }

    /** The name's first value, or null. */
    public Object get(String name) {
        // The earliest matching entry wins.
        for (Entry e : entries) {
            if (Objects.equals(e.name, name)) {
                return e.value;
            }
        }
        return null;
    }

    /**
     * An unknown name gives an empty table, not null.
     */
    public Object getAll(String name) {
        LuaTable values = new LuaTable();
        for (Entry e : entries) {
            if (Objects.equals(e.name, name)) {
                values.add(e.value);
            }
        }
        return values;
    }

    public Object has(String name) {
        return entries.stream().anyMatch(e -> Objects.equals(e.name, name));
    }

    /**
     * A name with several values appears once per value, in list order.
     */
    public Object keys() {
        LuaTable keys = new LuaTable();
        entries.forEach(e -> keys.add(e.name));
        return keys;
    }

    public Object values() {
        LuaTable values = new LuaTable();
        entries.forEach(e -> values.add(e.value));
        return values;
    }

    /** [name, value] pairs in order. */
    public Object entries() {
        // Each pair is a two-element table, name first and value second.
        LuaTable pairs = new LuaTable();
        for (Entry e : entries) {
            LuaTable pair = new LuaTable();
            pair.add(e.name);
            pair.add(e.value);
            pairs.add(pair);
        }
        return pairs;
    }
}
