/*
 * Maps an integer operation code to one action on the metrics service. Codes 0, 1, 2, 4, 6, 9 and
 * 16 set or clear fields of the service, codes 5 and 10 read a field back, and codes 3, 7, 8 and
 * 12 queue an event through addEvent. Codes 11 and 12 also call flush. Every code other than 5 and
 * 10, including unlisted ones, returns null.
 */
package com.solvavo.apm;

import com.solvavo.vm.LuaTable;

/**
 * Runs the metrics operation of the code on the ApmMetricsService in args[0]; the rest of args
 * are the script's arguments, already checked by ApmMetricsLib.
 */
public final class MetricsDispatcher {

    public static Object dispatch(int op, Object[] args) {
        ApmMetricsService service = (ApmMetricsService) args[0];
        // arg1 is null when only the service is passed, so codes 0 and 9 then clear their field.
        Object arg1 = args.length > 1 ? args[1] : null;
        switch (op) {
            case 0:
                // A non-string argument clears the session id instead of failing.
                service.sessionId = arg1 instanceof String ? (String) arg1 : null;
                break;
            case 1:
                service.userId = (String) arg1;
                break;
            case 2:
                // The match ignores letter case, so "instant" sets instant mode; any other string,
                // such as "Batch", clears it.
                service.instant = ((String) arg1).equalsIgnoreCase("Instant");
                if (args.length > 2) {
                    // Script numbers arrive as Double, and intValue truncates them, so 10.7
                    // becomes 10.
                    service.batchSize = ((Double) args[2]).intValue();
                }
                if (args.length > 3) {
                    service.bufferLimit = ((Double) args[3]).intValue();
                }
                break;
            case 3:
                service.addEvent(arg1.toString(), args.length > 2 ? args[2] : null);
                break;
            case 4:
                service.flowTag = (String) arg1;
                break;
            case 5:
                return service.flowTag;
            case 6:
                service.flowTag = null;
                break;
            // Codes 7 and 8 build the same table from args[1] to args[4]; only the event name
            // differs, "Error" for 7 and "Exception" for 8.
            case 7:
            case 8:
                LuaTable error = new LuaTable();
                error.setTable("code", args[1]);
                error.setTable("type", args[2]);
                error.setTable("message", args[3]);
                error.setTable("details", args[4]);
                service.addEvent(op == 7 ? "Error" : "Exception", error);
                break;
            case 9:
                service.eventTracking = arg1 instanceof LuaTable ? (LuaTable) arg1 : null;
                break;
            case 10:
                return service.eventTracking;
            case 11:
                service.flush();
                break;
            case 12:
                LuaTable metrics = new LuaTable();
                metrics.setTable("name", arg1);
                metrics.setTable("metrics", args[2]);
                service.addEvent("Custom", metrics);
                // Unlike code 3, a custom metric is flushed right after it is queued.
                service.flush();
                break;
            case 16:
                service.batchSize = ((Double) arg1).intValue();
                break;
        }
        return null;
    }
}
