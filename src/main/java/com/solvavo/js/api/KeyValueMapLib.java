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
        Object object = null;
        String methodName = method.intern();
        if (Objects.equals(methodName, "append")) {
            Object object3 = objectArray[0];
            if (object3 == null || object3 == LuaNil.nil) {
                object = null;
            } else {
                // The count includes the store, so append and set need a key and a value (three),
                // while delete, get, getAll and has need a key (two).
                if (objectArray.length < 3) {
                    throw new LuaError("Invlaid number of arguments", 108);
                }
                Object object4 = objectArray[1];
                String key = object4 == null || object4 == LuaNil.nil ? null : (String)objectArray[1];
                Object object5 = objectArray[2];
                String value;
                // A nil value becomes null. RawBytes go to appendBytes and return at once, so any
                // fourth argument is ignored. Anything else must be a String.
                if (object5 == null || object5 == LuaNil.nil) {
                    value = null;
                } else if (object5 instanceof RawBytes) {
                    ((NetKeyValueStore)objectArray[0]).appendBytes(key, (RawBytes)object5);
                    return null;
                } else {
                    value = (String)object5;
                }
                Object object6;
                // The fourth argument is optional and is null when omitted or nil.
                String filename = objectArray.length > 3 && (object6 = objectArray[3]) != null && object6 != LuaNil.nil ? (String)objectArray[3] : null;
                ((NetKeyValueStore)objectArray[0]).append(key, value, filename);
                object = null;
            }
        } else if (Objects.equals(methodName, "delete")) {
            Object object7 = objectArray[0];
            if (object7 == null || object7 == LuaNil.nil) {
                object = null;
            } else {
                if (objectArray.length < 2) {
                    throw new LuaError("Invlaid number of arguments", 108);
                }
                Object object8 = objectArray[1];
                String key = object8 == null || object8 == LuaNil.nil ? null : (String)objectArray[1];
                NetKeyValueStore netKeyValueStore = (NetKeyValueStore)objectArray[0];
                netKeyValueStore.delete(key);
                object = null;
            }
        } else if (Objects.equals(methodName, "entries")) {
            Object object9 = objectArray[0];
            if (object9 == null || object9 == LuaNil.nil) {
                object = null;
            } else {
                NetKeyValueStore netKeyValueStore = (NetKeyValueStore)objectArray[0];
                return new Object[]{netKeyValueStore.entries()};
            }
        } else if (Objects.equals(methodName, "get")) {
            Object object10 = objectArray[0];
            if (object10 == null || object10 == LuaNil.nil) {
                object = null;
            } else {
                if (objectArray.length < 2) {
                    throw new LuaError("Invlaid number of arguments", 108);
                }
                Object object11 = objectArray[1];
                String key = object11 == null || object11 == LuaNil.nil ? null : (String)objectArray[1];
                NetKeyValueStore netKeyValueStore = (NetKeyValueStore)objectArray[0];
                return new Object[]{netKeyValueStore.get(key)};
            }
        } else if (Objects.equals(methodName, "getAll")) {
            Object object12 = objectArray[0];
            if (object12 == null || object12 == LuaNil.nil) {
                object = null;
            } else {
                if (objectArray.length < 2) {
                    throw new LuaError("Invlaid number of arguments", 108);
                }
                Object object13 = objectArray[1];
                String key = object13 == null || object13 == LuaNil.nil ? null : (String)objectArray[1];
                NetKeyValueStore netKeyValueStore = (NetKeyValueStore)objectArray[0];
                return new Object[]{netKeyValueStore.getAll(key)};
            }
        } else if (Objects.equals(methodName, "has")) {
            Object object14 = objectArray[0];
            if (object14 == null || object14 == LuaNil.nil) {
                object = Boolean.FALSE;
            } else {
                if (objectArray.length < 2) {
                    throw new LuaError("Invlaid number of arguments", 108);
                }
                Object object15 = objectArray[1];
                String key = object15 == null || object15 == LuaNil.nil ? null : (String)objectArray[1];
                NetKeyValueStore netKeyValueStore = (NetKeyValueStore)objectArray[0];
                return new Object[]{netKeyValueStore.has(key)};
            }
        } else if (Objects.equals(methodName, "keys")) {
            Object object16 = objectArray[0];
            if (object16 == null || object16 == LuaNil.nil) {
                object = null;
            } else {
                NetKeyValueStore netKeyValueStore = (NetKeyValueStore)objectArray[0];
                return new Object[]{netKeyValueStore.keys()};
            }
        } else if (Objects.equals(methodName, "set")) {
            Object object17 = objectArray[0];
            if (object17 == null || object17 == LuaNil.nil) {
                object = null;
            } else {
                if (objectArray.length < 3) {
                    throw new LuaError("Invlaid number of arguments", 108);
                }
                Object object18 = objectArray[1];
                String key = object18 == null || object18 == LuaNil.nil ? null : (String)objectArray[1];
                Object object19 = objectArray[2];
                String value = object19 == null || object19 == LuaNil.nil ? null : (String)objectArray[2];
                Object object20;
                String filename = objectArray.length > 3 && (object20 = objectArray[3]) != null && object20 != LuaNil.nil ? (String)objectArray[3] : null;
                NetKeyValueStore netKeyValueStore = (NetKeyValueStore)objectArray[0];
                netKeyValueStore.set(key, value, filename);
                object = null;
            }
        } else {
            // Any name not matched above ends here with error 108 instead of returning null.
            if (!Objects.equals(methodName, "values")) throw new LuaError("No such smethod error", 108);
            Object object21 = objectArray[0];
            if (object21 == null || object21 == LuaNil.nil) {
                object = null;
            } else {
                NetKeyValueStore netKeyValueStore = (NetKeyValueStore)objectArray[0];
                return new Object[]{netKeyValueStore.values()};
            }
        }
        // set, append and delete return no values. The reading methods return early with one slot
        // holding the store's result.
        if (object == null) return null;
        return new Object[]{object};
    }

    @Override
    public final String[] getMethods() {
        return null;
    }

    @Override
    public final String getNameSpace() {
        return null;
    }

    /**
     * Each instance is a new NetKeyValueStore. The constructor arguments and native handle are not
     * used.
     */
    @Override
    public final Object createInstance(Object[] objectArray, long l) {
        return new NetKeyValueStore();
    }
}
