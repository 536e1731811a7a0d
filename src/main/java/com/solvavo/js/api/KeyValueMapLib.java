/*
 * Maps a script key-value map API onto NetKeyValueStore. createInstance makes a new
 * NetKeyValueStore and ignores its arguments; execute calls the store method with the same name.
 * Keys, values and filenames passed as null or LuaNil become Java null, and other values are cast
 * to String. Too few arguments, or an unknown name, raise LuaError 108. The readers (entries, get,
 * getAll, has, keys, values) return the store's answer in a one-element array, and the writers
 * return null.
 */
package com.solvavo.js.api;

import com.solvavo.api.io.RawBytes;
import com.solvavo.api.net.NetKeyValueStore;
import com.solvavo.libintf.JSLibrary;
import com.solvavo.vm.LuaError;
import com.solvavo.vm.LuaNil;

import java.util.Objects;

/**
 * Binding whose instances are NetKeyValueStore objects. Every method takes the store as its first
 * argument; a null or nil store gives no value (has gives false).
 */
public final class KeyValueMapLib extends JSLibrary {
    @Override
    public final Object[] execute(String method, Object[] objectArray) {
        Object result = null;
        String methodName = method.intern();
        if (Objects.equals(methodName, "append")) {
            // Index 0 is read before any length check, so an empty argument array throws
            // ArrayIndexOutOfBoundsException instead of a LuaError.
            Object store = objectArray[0];
            if (store == null || store == LuaNil.nil) {
                result = null;
            } else {
                // append needs the store, a key and a value, so at least three entries. A filename
                // at index 3 is optional.
                if (objectArray.length < 3) {
                    throw new LuaError("Invlaid number of arguments", 108);
                }
                Object keyArg = objectArray[1];
                // Nil becomes null. Any other non-String key throws ClassCastException.
                String key = keyArg == null || keyArg == LuaNil.nil ? null : (String)objectArray[1];
                Object valueArg = objectArray[2];
                String value;
                if (valueArg == null || valueArg == LuaNil.nil) {
                    value = null;
                } else if (valueArg instanceof RawBytes) {
                    ((NetKeyValueStore)objectArray[0]).appendBytes(key, (RawBytes)valueArg);
                    return null;
                } else {
                    value = (String)valueArg;
                }
                Object filenameArg;
                // The filename is read only when a fourth entry exists. The assignment inside the
                // condition reads index 3 once, and the same check is then repeated for null and
                // nil.
                String filename = objectArray.length > 3 && (filenameArg = objectArray[3]) != null && filenameArg != LuaNil.nil ? (String)objectArray[3] : null;
                ((NetKeyValueStore)objectArray[0]).append(key, value, filename);
                result = null;
            }
        } else if (Objects.equals(methodName, "delete")) {
            Object store = objectArray[0];
            if (store == null || store == LuaNil.nil) {
                result = null;
            } else {
                // delete needs the store and a key. Passing only the store fails with 108 rather
                // than deleting with a null key.
                if (objectArray.length < 2) {
                    throw new LuaError("Invlaid number of arguments", 108);
                }
                Object keyArg = objectArray[1];
                String key = keyArg == null || keyArg == LuaNil.nil ? null : (String)objectArray[1];
                NetKeyValueStore netKeyValueStore = (NetKeyValueStore)objectArray[0];
                netKeyValueStore.delete(key);
                result = null;
            }
        } else if (Objects.equals(methodName, "entries")) {
            Object store = objectArray[0];
            if (store == null || store == LuaNil.nil) {
                result = null;
            } else {
                NetKeyValueStore netKeyValueStore = (NetKeyValueStore)objectArray[0];
                // entries and keys take no key, so they skip the length check and call the store
                // directly.
                return new Object[]{netKeyValueStore.entries()};
            }
        } else if (Objects.equals(methodName, "get")) {
            Object store = objectArray[0];
            if (store == null || store == LuaNil.nil) {
                result = null;
            } else {
                if (objectArray.length < 2) {
                    throw new LuaError("Invlaid number of arguments", 108);
                }
                Object keyArg = objectArray[1];
                String key = keyArg == null || keyArg == LuaNil.nil ? null : (String)objectArray[1];
                NetKeyValueStore netKeyValueStore = (NetKeyValueStore)objectArray[0];
                // The store's answer is wrapped even when it is null, so a missing key gives a
                // one-element array holding null instead of a bare null.
                return new Object[]{netKeyValueStore.get(key)};
            }
        } else if (Objects.equals(methodName, "getAll")) {
            Object store = objectArray[0];
            if (store == null || store == LuaNil.nil) {
                result = null;
            } else {
                if (objectArray.length < 2) {
                    throw new LuaError("Invlaid number of arguments", 108);
                }
                Object keyArg = objectArray[1];
                String key = keyArg == null || keyArg == LuaNil.nil ? null : (String)objectArray[1];
                NetKeyValueStore netKeyValueStore = (NetKeyValueStore)objectArray[0];
                return new Object[]{netKeyValueStore.getAll(key)};
            }
        } else if (Objects.equals(methodName, "has")) {
            Object store = objectArray[0];
            if (store == null || store == LuaNil.nil) {
                // has with no store yields false. That Boolean is non-null, so it reaches the
                // wrapping at the end and comes back as a one-element array.
                result = Boolean.FALSE;
            } else {
                if (objectArray.length < 2) {
                    throw new LuaError("Invlaid number of arguments", 108);
                }
                Object keyArg = objectArray[1];
                String key = keyArg == null || keyArg == LuaNil.nil ? null : (String)objectArray[1];
                NetKeyValueStore netKeyValueStore = (NetKeyValueStore)objectArray[0];
                return new Object[]{netKeyValueStore.has(key)};
            }
        } else if (Objects.equals(methodName, "keys")) {
            Object store = objectArray[0];
            if (store == null || store == LuaNil.nil) {
                result = null;
            } else {
                NetKeyValueStore netKeyValueStore = (NetKeyValueStore)objectArray[0];
                return new Object[]{netKeyValueStore.keys()};
            }
        } else if (Objects.equals(methodName, "set")) {
            Object store = objectArray[0];
            if (store == null || store == LuaNil.nil) {
                result = null;
            } else {
                if (objectArray.length < 3) {
                    throw new LuaError("Invlaid number of arguments", 108);
                }
                Object keyArg = objectArray[1];
                String key = keyArg == null || keyArg == LuaNil.nil ? null : (String)objectArray[1];
                Object valueArg = objectArray[2];
                // Unlike append, set has no RawBytes path. A RawBytes value fails the String cast
                // here.
                String value = valueArg == null || valueArg == LuaNil.nil ? null : (String)objectArray[2];
                Object filenameArg;
                String filename = objectArray.length > 3 && (filenameArg = objectArray[3]) != null && filenameArg != LuaNil.nil ? (String)objectArray[3] : null;
                NetKeyValueStore netKeyValueStore = (NetKeyValueStore)objectArray[0];
                netKeyValueStore.set(key, value, filename);
                result = null;
            }
        } else {
            // values is the last name checked. Any other name throws 108 before the store is read.
            if (!Objects.equals(methodName, "values")) throw new LuaError("No such smethod error", 108);
            Object store = objectArray[0];
            if (store == null || store == LuaNil.nil) {
                result = null;
            } else {
                NetKeyValueStore netKeyValueStore = (NetKeyValueStore)objectArray[0];
                return new Object[]{netKeyValueStore.values()};
            }
        }
        // Only the has branch with a missing store reaches this point with a non-null result. All
        // other branches that fall through carry null.
        if (result == null) return null;
        return new Object[]{result};
    }

    @Override
    public final String[] getMethods() {
        // Unlike the other bindings here, this one returns null instead of a list of names.
        return null;
    }

    @Override
    public final String getNameSpace() {
        return null;
    }

    @Override
    public final Object createInstance(Object[] args, long handle) {
        // Each script instance gets its own new store; the construction arguments are not used.
        return new NetKeyValueStore();
    }
}
