/*
 * Bridges script calls to an ApmSetup object. createInstance builds one and binds it to the
 * script-side handle. execute then forwards the three listed methods to that instance, which the
 * caller passes back as the first argument. initWithServiceDoc raises errors on a bad argument
 * count or type, while the other two methods quietly fall through to a null result.
 */
package com.solvavo.js.api;

import com.solvavo.apm.ApmSetup;
import com.solvavo.libintf.JSLibrary;
import com.solvavo.vm.LuaError;
import com.solvavo.vm.LuaTable;

public final class ApmLibrary extends JSLibrary {

    /**
     * Names exposed to scripts; each must match a case label in execute, or the call reaches no
     * branch and returns null.
     */
    private static String[] methodNames = {
            "initWithServiceDoc",
            "getMetricsService",
            "setClientParams"

    };

    @Override
    public final String[] getMethods() {
        return methodNames;
    }

    @Override
    public final Object createInstance(Object[] argArray, long jsBObj) {
        ApmSetup kapm = new ApmSetup();
        kapm.setJSObject(jsBObj);
        return kapm;
    }

    @Override
    public final Object[] execute(String methodName, Object[] argArray) {
        switch (methodName.intern()) {
            case "initWithServiceDoc":
                // argArray[0] is the instance, so at least four elements are needed for the table
                // at index 3; fewer raises code 100, and a non-table at index 3 raises code 101.
                if (argArray.length > 3) {
                    if (argArray[3] instanceof LuaTable) {
                        ((ApmSetup) argArray[0]).initWithServiceDoc(argArray);
                    } else {
                        throw new LuaError(101, "Error", "Invalid type of parameters to initWithServiceDoc()");
                    }
                } else {
                    throw new LuaError(100, "Error", "Invalid number of arguments to initWithServiceDoc()");
                }
                break;
            case "getMetricsService":
                // Without the instance argument the case falls through and the method returns
                // null.
                if (argArray.length > 0) {
                    return new Object[]{((ApmSetup) argArray[0]).getMetricsService()};
                }
                break;
            case "setClientParams":
                // A missing or non-table second argument is ignored without error; only the
                // table's map is handed to setClientParams.
                if (argArray.length > 1) {
                    if (argArray[1] instanceof LuaTable) {
                        ((ApmSetup) argArray[0]).setClientParams(((LuaTable) argArray[1]).map);
                    }
                }
                break;
        }
        return null;
    }

    @Override
    public final String getNameSpace() {
        return null;
    }

}
