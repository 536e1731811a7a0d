package com.solvavo.hybrid;

import android.webkit.JavascriptInterface;

import com.solvavo.android.KonyMain;

/**
 * The object a web widget's page sees as window.nativeBridge: executeFunctionInNativeContext(name, json)
 * calls the app's global function name with the JSON value (a list is the arguments), on the main thread.
 */
public final class KonyHybridJSInterface {
    int hybridMode;

    public KonyHybridJSInterface(int hybridMode) {
        this.hybridMode = hybridMode;
    }

    @JavascriptInterface
    public void executeFunctionInNativeContext(String name, String json) {
        KonyMain.runOnMainThread(new CallbackRunner(this, name, json));
    }
}
