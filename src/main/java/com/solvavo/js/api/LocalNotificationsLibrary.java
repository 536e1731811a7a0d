/*
 * Routes voltmx.localnotifications calls by name to static methods of LocalNotificationManager.
 * Only setCallbacks reports an error code, which is turned into a LuaError. Only getNotifications
 * produces a result, which is cast to Object[] on return. Unknown names do nothing and return
 * null.
 */
package com.solvavo.js.api;

import com.solvavo.android.KonyApplication;
import com.solvavo.libintf.JSLibrary;
import com.solvavo.notification.LocalNotificationManager;
import com.solvavo.vm.LuaError;

public final class LocalNotificationsLibrary extends JSLibrary {

    /**
     * The class should return the string used to namespace the js methods
     * @return the string
     */
    @Override
    public final String getNameSpace() {
        return "voltmx.localnotifications";
    }

    @Override
    public final Object[] execute(String methodName, Object[] aArgs) {
        String operation = methodName.intern();
        KonyApplication.getKonyLoggerInstance().log(1, "JSLocalNotificationLib", " ENTER " + "voltmx.localnotifications." + operation);
        Object result = null;
        // Stays 0 for every operation except setCallbacks, so the checks below can only trigger
        // after that call.
        int errorCode = 0;
        if (operation.equals("create")) {
            LocalNotificationManager.create(aArgs);
        } else if (operation.equals("cancel")) {
            LocalNotificationManager.cancel(aArgs);
        } else if (operation.equals("setCallbacks")) {
            errorCode = LocalNotificationManager.setCallbacks(aArgs);
            KonyApplication.getKonyLoggerInstance().log(1, "JSLocalNotificationLib", " EXIT " + "voltmx.localnotifications." + "setCallbacks ");
        } else if (operation.equals("getNotifications")) {
            result = LocalNotificationManager.getNotifications();
            KonyApplication.getKonyLoggerInstance().log(1, "JSLocalNotificationLib", " EXIT " + "voltmx.localnotifications." + "getNotifications ");
        }
        // error codes reported by setCallbacks
        if (errorCode == 1400) {
            // 1400 becomes LuaError code 101 and 1401 becomes 102; any other value, including 0,
            // returns normally.
            throw new LuaError("Invalid number of arguments for voltmx.localnotifications API's", 101);
        } else if (errorCode == 1401) {
            throw new LuaError("Illegal arguments for voltmx.push API's", 102);
        }
        // getNotifications must yield an Object[] or null for this cast to succeed.
        return (Object[]) result;
    }
}
