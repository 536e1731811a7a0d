/*
 * Exposes APM metrics calls to script code. createInstance builds an ApmMetricsService from the
 * constructor arguments and binds it to the script object handle. execute checks the arguments for
 * each method name and passes the whole array to MetricsDispatcher.dispatch with a numeric
 * operation code. Only getFlowTag and getEventTracking return a value, wrapped in a one-element
 * array; every other branch, and any unknown name, returns null. A failed check raises LuaError
 * 100 when there are too few arguments and 101 when a type or value is wrong, and every check
 * starts at index 1.
 */
package com.solvavo.js.api;

import com.solvavo.android.KonyApplication;
import com.solvavo.apm.ApmMetricsService;
import com.solvavo.apm.MetricsDispatcher;
import com.solvavo.libintf.JSLibrary;
import com.solvavo.vm.LuaError;
import com.solvavo.vm.LuaNil;
import com.solvavo.vm.LuaTable;

import java.util.Objects;

public final class ApmMetricsLib
        extends JSLibrary {
    /**
     * Names reported by getMethods. execute matches on these same strings, so adding a method
     * needs an entry here and a branch in execute.
     */
    private static String[] methodNames = new String[]{"setSessionId", "setUserId", "setEventConfig", "sendEvent", "setFlowTag", "clearFlowTag", "getFlowTag", "reportError", "reportHandledException", "setEventTracking", "getEventTracking", "flushEvents", "sendCustomMetrics", "setBatchSize"};

    @Override
    public final String[] getMethods() {
        return methodNames;
    }

    @Override
    public final Object createInstance(Object[] args, long jsObject) {
        try {
            // Any exception from the constructor or setJSObject is logged and rethrown as LuaError
            // 103 carrying the same message, so script code never sees the raw Java exception.
            ApmMetricsService apmMetricsService = new ApmMetricsService(args);
            apmMetricsService.setJSObject(jsObject);
            return apmMetricsService;
        } catch (Exception exception) {
            KonyApplication.getKonyLoggerInstance().log(0, "JSAPMMetricsLib", "Exception while creating KonyAPMMetricsService object : " + exception.getMessage());
            throw new LuaError(103, "Error", exception.getMessage());
        }
    }

    @Override
    public final Object[] execute(String method, Object[] objectArray) {
        // Matching uses equals through Objects.equals, so a name must match exactly, case
        // included.
        String methodName = method.intern();
        if (Objects.equals(methodName, "setSessionId")) {
            // setSessionId checks nothing and forwards whatever arrived, even an array of length 0
            // or 1.
            MetricsDispatcher.dispatch(0, objectArray);
            return null;
        }
        if (Objects.equals(methodName, "setUserId")) {
            if (objectArray.length < 2) {
                throw new LuaError(100, "Error", "Invalid number of arguments to setUserId()");
            }
            if (!(objectArray[1] instanceof String)) {
                throw new LuaError(101, "Error", "Invalid type of parameters to setUserId()");
            }
            MetricsDispatcher.dispatch(1, objectArray);
            return null;
        }
        if (Objects.equals(methodName, "setEventConfig")) {
            if (objectArray.length < 2) {
                throw new LuaError(100, "Error", "Invalid number of arguments to setEventConfig()");
            }
            if (!(objectArray[1] instanceof String)) {
                throw new LuaError(101, "Error", "Invalid type of parameters to setEventConfig()");
            }
            // The reporting mode is compared without regard to case, so "buffer" and "INSTANT"
            // both pass and "Stream" fails with 101.
            if (!((String) objectArray[1]).equalsIgnoreCase("Buffer") && !((String) objectArray[1]).equalsIgnoreCase("Instant")) {
                throw new LuaError(101, "Error", "Invalid reportingMode for setEventConfig(). Should be Buffer or Instant.");
            }
            // The third and fourth arguments are optional, but when present they must be Double.
            // With length 3 only index 2 is checked; with length 4 both are.
            if (objectArray.length > 2 && !(objectArray[2] instanceof Double)) {
                throw new LuaError(101, "Error", "Invalid type of parameters to setEventConfig()");
            }
            if (objectArray.length > 3 && !(objectArray[3] instanceof Double)) {
                throw new LuaError(101, "Error", "Invalid type of parameters to setEventConfig()");
            }
            MetricsDispatcher.dispatch(2, objectArray);
            return null;
        }
        if (Objects.equals(methodName, "sendEvent")) {
            if (objectArray.length < 2) {
                throw new LuaError(100, "Error", "Invalid number of arguments to sendEvent()");
            }
            // The nil test comes first so toString is never called on LuaNil. The check then uses
            // the string form, so a non-string value passes if its toString is an accepted event
            // type.
            if (objectArray[1] == LuaNil.nil || !ApmMetricsService.isValidEventType(objectArray[1].toString())) {
                throw new LuaError(101, "Error", "Invalid eventType to sendEvent()");
            }
            MetricsDispatcher.dispatch(3, objectArray);
            return null;
        }
        if (Objects.equals(methodName, "setFlowTag")) {
            if (objectArray.length < 2) {
                throw new LuaError(100, "Error", "Invalid number of arguments to setFlowTag()");
            }
            if (!(objectArray[1] instanceof String)) {
                throw new LuaError(101, "Error", "Invalid type of parameters to setFlowTag()");
            }
            MetricsDispatcher.dispatch(4, objectArray);
            return null;
        }
        // The operation codes do not follow the order of the names: clearFlowTag sends 6 and
        // getFlowTag sends 5.
        if (Objects.equals(methodName, "clearFlowTag")) {
            MetricsDispatcher.dispatch(6, objectArray);
            return null;
        }
        if (Objects.equals(methodName, "getFlowTag")) {
            // The dispatch result is wrapped even when it is null, giving a one-element array
            // holding null rather than a bare null.
            Object flowTag = MetricsDispatcher.dispatch(5, objectArray);
            return new Object[]{flowTag};
        }
        if (Objects.equals(methodName, "reportError")) {
            // reportError requires at least five entries (index 0 through 4), but it checks none
            // of their types.
            if (objectArray.length < 5) {
                throw new LuaError(100, "Error", "Invalid number of arguments to reportError()");
            }
            MetricsDispatcher.dispatch(7, objectArray);
            return null;
        }
        if (Objects.equals(methodName, "reportHandledException")) {
            if (objectArray.length < 5) {
                throw new LuaError(100, "Error", "Invalid number of arguments to reportHandledException()");
            }
            MetricsDispatcher.dispatch(8, objectArray);
            return null;
        }
        if (Objects.equals(methodName, "setEventTracking")) {
            if (objectArray.length < 2) {
                throw new LuaError(100, "Error", "Invalid number of arguments to setEventTracking()");
            }
            // Nil is accepted here as well as a LuaTable. Any other value, a String for example,
            // fails with 101.
            if (objectArray[1] != LuaNil.nil && !(objectArray[1] instanceof LuaTable)) {
                throw new LuaError(101, "Error", "Invalid type of parameters to setEventTracking()");
            }
            MetricsDispatcher.dispatch(9, objectArray);
            return null;
        }
        if (Objects.equals(methodName, "getEventTracking")) {
            Object eventTracking = MetricsDispatcher.dispatch(10, objectArray);
            return new Object[]{eventTracking};
        }
        if (Objects.equals(methodName, "flushEvents")) {
            MetricsDispatcher.dispatch(11, objectArray);
            return null;
        }
        if (Objects.equals(methodName, "sendCustomMetrics")) {
            if (objectArray.length < 3) {
                throw new LuaError(100, "Error", "Invalid number of arguments to sendCustomMetrics()");
            }
            // Both the name at index 1 and the table at index 2 must have the right type; a
            // failure in either one gives the same 101 message.
            if (!(objectArray[1] instanceof String) || !(objectArray[2] instanceof LuaTable)) {
                throw new LuaError(101, "Error", "Invalid type of parameters to sendCustomMetrics()");
            }
            MetricsDispatcher.dispatch(12, objectArray);
            return null;
        }
        if (Objects.equals(methodName, "setBatchSize")) {
            if (objectArray.length < 2) {
                throw new LuaError(100, "Error", "Invalid number of arguments to setBatchSize()");
            }
            if (!(objectArray[1] instanceof Double)) {
                throw new LuaError(101, "Error", "Invalid type of parameters to setBatchSize()");
            }
            // setBatchSize uses code 16, not the next number after 12. The size must arrive as a
            // Double, so a script number passes but a numeric string does not.
            MetricsDispatcher.dispatch(16, objectArray);
            return null;
        }
        // A name that matches no branch does nothing and returns null without raising an error.
        return null;
    }
}
