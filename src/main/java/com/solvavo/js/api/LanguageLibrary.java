/*
 * Gets and sets the script-level uncaught-exception handler held by KonyMain under "voltmx.lang".
 * Passing null or LuaNil clears the handler, passing a Function installs it, and any other value
 * leaves it as it was. The getter returns the handler in a one-element array, or null when none is
 * set.
 */
package com.solvavo.js.api;

import com.solvavo.android.KonyApplication;
import com.solvavo.android.KonyMain;
import com.solvavo.libintf.JSLibrary;
import com.solvavo.vm.Function;
import com.solvavo.vm.LuaNil;

/**
 * This class contains js library related to voltmx.lang js namespace.
 */
public final class LanguageLibrary extends JSLibrary {

    /**
     * The class should return the string used to namespace the js methods
     * @return the string
     */
    @Override
    public final String getNameSpace() {
        return "voltmx.lang";
    }

    @Override
    public final Object[] execute(String methodName, Object[] args) {
        KonyApplication.getKonyLoggerInstance().log(1, "JSLanguageLib", " ENTER " + "kony.lang." + methodName);

        switch (methodName.intern()) {

            case "setUncaughtExceptionHandler":
                // Null and LuaNil both count as a request to clear, and they are tested before the
                // Function case.
                if ((args != null) && (args.length > 0) && ((args[0] == null) || (args[0] == LuaNil.nil))) {
                    KonyMain.setUncaughtExceptionHandler(null);
                } else if (args != null && args.length > 0 && args[0] instanceof Function) {
                    KonyMain.setUncaughtExceptionHandler((Function) args[0]);
                }
                KonyApplication.getKonyLoggerInstance().log(1, "JSLanguageLib", " EXIT " + "kony.lang." + methodName);

                break;
            case "getUncaughtExceptionHandler":
                // When no handler is set, the method falls through to the final null.
                Function handler = KonyMain.getUncaughtExceptionHandler();
                if (handler != null) {
                    KonyApplication.getKonyLoggerInstance().log(1, "JSLanguageLib", " EXIT " + "kony.lang." + methodName);
                    return new Object[]{handler};
                }
                KonyApplication.getKonyLoggerInstance().log(1, "JSLanguageLib", " EXIT " + "kony.lang." + methodName);
                break;
        }
        // Unknown method names also end here and return null without error.
        return null;
    }
}
