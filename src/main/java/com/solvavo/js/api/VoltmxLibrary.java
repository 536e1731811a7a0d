/*
 * Implements the top-level "voltmx" namespace. type, print and the three conversion calls are
 * forwarded by name to a LibraryImpl built once from the application context and shared
 * statically. The two thread calls hand a Function and an optional argument to ThreadDispatcher,
 * and exitNativeSplashScreen goes to KonyMain. Only the forwarded calls return a value; the others
 * and unknown names return null.
 */
package com.solvavo.js.api;

import com.solvavo.android.KonyApplication;
import com.solvavo.android.KonyMain;
import com.solvavo.api.LibraryImpl;
import com.solvavo.libintf.JSLibrary;
import com.solvavo.libintf.Library;
import com.solvavo.vm.Function;
import com.solvavo.vmintf.ThreadDispatcher;

/**
 * This class js library for Voltmx.
 */
public final class VoltmxLibrary extends JSLibrary {
    /**
     * Shared static delegate, created by the first constructor call.
     */
    private static Library voltmxLibraryImpl;

    public VoltmxLibrary() {
         // Later instances return early and reuse the existing delegate.
         if (voltmxLibraryImpl != null) {
            return;
        }
        voltmxLibraryImpl = new LibraryImpl(KonyMain.getAppContext());
    }

    /**
     * The class should return the string used to namespace the js methods
     * @return the string
     */
    @Override
    public final String getNameSpace() {
        return "voltmx";
    }

    @Override
    public final Object[] execute(String methodName, Object[] args) {
        Object[] returnValue = null;
        switch (methodName.intern()) {
            case "type":
                KonyApplication.getKonyLoggerInstance().log(1, "JSKonyLib", "ENTER voltmx.type");
                returnValue = voltmxLibraryImpl.execute("type", args);
                KonyApplication.getKonyLoggerInstance().log(1, "JSKonyLib", "EXIT voltmx.type");
                break;
            case "print":
                // Unlike the other forwarded calls, print writes no entry or exit log.
                returnValue = voltmxLibraryImpl.execute("print", args);
                break;
            case "convertRawBytes":
                KonyApplication.getKonyLoggerInstance().log(1, "JSKonyLib", "ENTER voltmx.convertrawbytes");
                returnValue = voltmxLibraryImpl.execute("convertRawBytes", args);
                KonyApplication.getKonyLoggerInstance().log(1, "JSKonyLib", "EXIT voltmx.convertrawbytes");
                break;
            case "convertToRawBytes":
                KonyApplication.getKonyLoggerInstance().log(1, "JSKonyLib", "ENTER voltmx.converttorawbytes");
                returnValue = voltmxLibraryImpl.execute("convertToRawBytes", args);
                KonyApplication.getKonyLoggerInstance().log(1, "JSKonyLib", "EXIT voltmx.converttorawbytes");
                break;
            case "convertToBase64":
                KonyApplication.getKonyLoggerInstance().log(1, "JSKonyLib", "ENTER voltmx.converttobase64");
                returnValue = voltmxLibraryImpl.execute("convertToBase64", args);
                KonyApplication.getKonyLoggerInstance().log(1, "JSKonyLib", "EXIT voltmx.converttobase64");
                break;
            case "runOnMainThread":
                // A non-Function first argument is ignored without error. The second argument is
                // optional: runOnMainThread(f) passes null, while runOnMainThread(f, x) passes x.
                if(args.length > 0 && args[0] instanceof Function) {
                    KonyApplication.getKonyLoggerInstance().log(1, "JSKonyLib", "ENTER voltmx.runOnMainThread");
                    ThreadDispatcher.runOnMainThread((Function)args[0], args.length > 1 ? args[1] : null);
                }
                break;
            case "runOnWorkerThread":
                if(args.length > 0 && args[0] instanceof Function) {
                    KonyApplication.getKonyLoggerInstance().log(1, "JSKonyLib", "ENTER voltmx.runOnWorkerThread");
                    ThreadDispatcher.runOnWorkerThread((Function)args[0], args.length > 1 ? args[1] : null);
                }
                break;
            case "exitNativeSplashScreen":
                KonyApplication.getKonyLoggerInstance().log(1, "JSKonyLib", "ENTER voltmx.exitNativeSplashScreen");
                // The return value is discarded; the lookup runs just before
                // exitNativeSplashScreen.
                KonyMain.getActivityContext();
                KonyMain.exitNativeSplashScreen();
                break;
        }
        // Stays null for the thread, splash-screen and unknown-name paths.
        return returnValue;
    }
}
