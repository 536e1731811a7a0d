package com.solvavo.api;

import android.os.Looper;

import com.solvavo.android.KonyMain;
import com.solvavo.api.ui.BlockingRunnable;
import com.solvavo.api.ui.BrowserWidget;
import com.solvavo.libintf.JSLibrary;
import com.solvavo.vm.LuaTable;

import java.util.concurrent.Future;

/**
 * The web widget library that WindowLibrary.getWebWidgetLibrary() hands out: each call runs
 * on the main thread (ServiceInvokeTask) against the BrowserWidget in args[0], and the caller waits for
 * its result. A page script's value is awaited off the main thread.
 */
final class ScriptBridge extends JSLibrary {
    Object[] result;

    @Override
    public final synchronized Object[] execute(String methodName, Object[] args) {
        ServiceInvokeTask task = new ServiceInvokeTask(this, methodName, args);
        if (Looper.myLooper() == Looper.getMainLooper()) {
            task.run();
        } else {
            BlockingRunnable blocking = new BlockingRunnable(task);
            KonyMain.runOnMainThread(blocking);
            blocking.waitForCompletion();
        }
        Object[] value = result;
        if (value != null && value.length > 0 && value[0] instanceof Future) {
            value = new Object[]{BrowserWidget.await((Future<?>) value[0])};
        }
        return value;
    }

    /** Runs the WebWidget method on the widget in args[0]; unknown names and a missing widget give null. */
    final Object[] dispatchCall(String methodName, Object[] args) {
        if (args == null || args.length == 0 || !(args[0] instanceof BrowserWidget)) {
            return null;
        }
        BrowserWidget widget = (BrowserWidget) args[0];
        switch (methodName) {
            case "reload": widget.reload(); break;
            case "goBack": widget.goBack(); break;
            case "goForward": widget.goForward(); break;
            case "clearHistory": widget.clearHistory(); break;
            case "canGoBack": return new Object[]{widget.canGoBack()};
            case "canGoForward": return new Object[]{widget.canGoForward()};
            case "loadData":
                if (args.length > 1) {
                    widget.loadData(args[1], args.length > 2 && args[2] instanceof LuaTable ? (LuaTable) args[2] : null);
                }
                break;
            case "evaluateJavaScript":
                return args.length > 1 ? new Object[]{widget.evaluateJavaScript(String.valueOf(args[1]))} : null;
            case "evaluateJavaScriptAsync":
                if (args.length > 1) {
                    widget.evaluateJavaScriptAsync(String.valueOf(args[1]), args.length > 2 ? args[2] : null);
                }
                break;
            default:
                break;
        }
        return null;
    }
}
