/*
 * Reports script errors through one shared instance. reportException logs the status code, message
 * and exception at error level. Then, if KonyMain holds a handler, it calls the handler with the
 * exception's error value as its only argument.
 */
package com.solvavo.android;

import com.solvavo.vm.Function;
import com.solvavo.vm.KonyJSException;

/**
 * Logs a script error and hands it to the handler set with voltmx.lang.setUncaughtExceptionHandler.
 */
public final class ExceptionReporter {
    private static final ExceptionReporter instance = new ExceptionReporter();

    public static ExceptionReporter getInstance() {
        return instance;
    }

    public void reportException(int statusCode, String statusMsg, KonyJSException e) {
        KonyApplication.getKonyLoggerInstance().log(2, "ExceptionReporter",
                "statusCode=" + statusCode + " statusMsg=" + statusMsg + " " + e);
        Function handler = KonyMain.getUncaughtExceptionHandler();
        if (handler != null) {
            handler.execute(new Object[]{e.error});
        }
    }
}
