package com.google.android.gms.wearable;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/** Stand-in for play-services-wearable's DataMap (see Wearable): the typed values of a data item. */
public class DataMap {
    private final Map<String, Object> values = new LinkedHashMap<>();

    public void putDouble(String key, double value) {
        values.put(key, value);
    }

    public void putBoolean(String key, boolean value) {
        values.put(key, value);
    }

    public void putString(String key, String value) {
        values.put(key, value);
    }

    public void putAsset(String key, Asset value) {
        values.put(key, value);
    }

    public void putByteArray(String key, byte[] value) {
        values.put(key, value);
    }

    public Set<String> keySet() {
        return values.keySet();
    }

    /**
     * Unlike the library's DataMap, there are no typed getters such as getString; only get.
     */
    public Object get(String key) {
        return values.get(key);
    }
}
