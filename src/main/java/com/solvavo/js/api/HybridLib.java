/*
 * Routes three script calls onward: the SPA and TC variants go to HybridContextExecutor, and the
 * native variant goes to HybridLuaBridge.callFunction. Each takes a String first argument and an
 * optional LuaTable, and returns what the target returns.
 */
package com.solvavo.js.api;

import com.solvavo.api.ui.HybridContextExecutor;
import com.solvavo.hybrid.HybridLuaBridge;
import com.solvavo.libintf.JSLibrary;
import com.solvavo.vm.LuaNil;
import com.solvavo.vm.LuaTable;

import java.util.Objects;

public final class HybridLib extends JSLibrary {

    @Override
    public final Object[] execute(String methodName, Object[] params) {
        methodName = methodName.intern();
        if(Objects.equals(methodName, "executeFunctionInSPAContext")) {
            // A missing, null or nil first argument returns null without calling anything. A null
            // or nil second argument is passed on as null, and values of other types fail on the
            // casts.
            if(null != params && params.length != 0 && null != params[0] && params[0] != LuaNil.nil) {
                return params.length > 1 && null != params[1] && params[1] != LuaNil.nil ? HybridContextExecutor.executeFunctionInSPAContext((String) params[0], (LuaTable) params[1]) : HybridContextExecutor.executeFunctionInSPAContext((String) params[0], null);
            } else {
                return null;
            }
        } else if(Objects.equals(methodName, "executeFunctionInTCContext")) {
            if(null != params && params.length != 0 && null != params[0] && params[0] != LuaNil.nil) {
                return params.length > 1 && null != params[1] && params[1] != LuaNil.nil ? HybridContextExecutor.executeFunctionInTCContext((String) params[0], (LuaTable) params[1]) : HybridContextExecutor.executeFunctionInTCContext((String) params[0], null);
            } else {
                return null;
            }
        } else {
            // Unknown method names, and a native call without a usable first argument, fall
            // through to null.
            if(Objects.equals(methodName, "executeFunctionInNativeContext")) {
                if(null != params && params.length != 0 && null != params[0] && params[0] != LuaNil.nil) {
                    return params.length > 1 && null != params[1] && params[1] != LuaNil.nil ? HybridLuaBridge.callFunction((String) params[0], (LuaTable) params[1]) : HybridLuaBridge.callFunction((String) params[0], null);
                }
            }

            return null;
        }
    }

    @Override
    public final String getNameSpace() {
        return "voltmx.hybrid";
    }

}
