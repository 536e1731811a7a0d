package com.solvavo.api.ui;

import com.solvavo.hybrid.HybridLuaBridge;
import com.solvavo.vm.LuaTable;

/**
 * Calls a global script function for a web page: a list is its arguments, any other value the one
 * argument.
 */
public final class BrowserScriptInvoker {
    public static Object[] invoke(String function, Object data) {
        LuaTable args = data instanceof LuaTable && ((LuaTable) data).map.isEmpty() ? (LuaTable) data : new LuaTable();
        if (args != data && data != null) {
            args.add(data);
        }
        return HybridLuaBridge.callFunction(function, args);
    }
}
