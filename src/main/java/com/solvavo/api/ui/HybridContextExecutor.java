package com.solvavo.api.ui;

import com.solvavo.hybrid.HybridLuaBridge;
import com.solvavo.vm.LuaTable;

/**
 * Runs a named function of the web page (the SPA or TC context) in the web widget made last. The call
 * is posted, so the result is always null.
 */
public final class HybridContextExecutor {
    static BrowserWidget browser;

    public static Object[] executeFunctionInSPAContext(String function, LuaTable args) {
        HybridLuaBridge.postCall(browser, function, args);
        return null;
    }

    public static Object[] executeFunctionInTCContext(String function, LuaTable args) {
        HybridLuaBridge.postCall(browser, function, args);
        return null;
    }
}
