/*
 * Receives the compile result of a script loaded by importScripts and logs the status message,
 * code and exception. Any exception is forwarded with its status to ExceptionReporter, and a
 * successful compile is only logged.
 */
package com.solvavo.js.api;

import com.solvavo.android.ExceptionReporter;
import com.solvavo.android.KonyApplication;
import com.solvavo.vm.KonyJSException;
import com.solvavo.vmintf.KonyJavaScriptVM;

public final class ScriptCompileListener implements KonyJavaScriptVM.FileCompileListener {
    private GlobalLib owner;

    ScriptCompileListener(GlobalLib owner) {
        this.owner = owner;
    }

    @Override
    public final void onFileCompiled(String statusMsg, int statusCode, KonyJSException expObj) {
        KonyApplication.getKonyLoggerInstance().log(
            0, "JSGlobalLib", 
            "onFileCompiled(importScripts) : statusMsg=[" + statusMsg + "] statusCode=["
                + statusCode + "] expObj=[" + expObj + "]");
        if (expObj != null) {
            ExceptionReporter.getInstance().reportException(statusCode, statusMsg, expObj);
        }
    }
}
