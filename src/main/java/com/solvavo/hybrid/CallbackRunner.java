/*
 * Defers a script call: run converts the stored data string through HybridDataConverter with mode
 * 0 and invokes the stored name with the result through BrowserScriptInvoker.
 */
package com.solvavo.hybrid;

import com.solvavo.api.ui.BrowserScriptInvoker;

final class CallbackRunner implements Runnable {

    private KonyHybridJSInterface hybridInterface;
    private String name;
    private String data;

    /**
     * Only stores the references, so the conversion waits until run executes.
     */
    CallbackRunner(KonyHybridJSInterface hybridInterface, String name, String data) {
        this.hybridInterface = hybridInterface;
        this.name = name;
        this.data = data;
    }

    @Override
    public final void run() {
        if (hybridInterface.hybridMode != 2) {
            BrowserScriptInvoker.invoke(name, HybridDataConverter.convert(data, 0));
        } else {
            BrowserScriptInvoker.invoke(name, HybridDataConverter.convert(data, 0));
        }
    }
}
