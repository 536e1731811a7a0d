// Stand-in for the React Native bridge module (React Native is not run here): it keeps each result
// the script sends, by request id, where the React Native side would resolve its pending call.
package com.solvavo.reactNative.bridge;

import com.solvavo.vm.LuaTable;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class KonyReactNativeModule {
    public static final Map<String, LuaTable> results = new ConcurrentHashMap<>();

    public static void sendResultToReactNative(String id, LuaTable result) {
        results.put(id, result);
    }
}
