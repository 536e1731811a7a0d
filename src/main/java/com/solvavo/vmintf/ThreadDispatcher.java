package com.solvavo.vmintf;

import com.solvavo.android.KonyMain;
import com.solvavo.vm.Function;

/**
 * Runs a script function with one argument on the main thread, a worker thread or the JS thread.
 */
public final class ThreadDispatcher {
    private ThreadDispatcher() {
    }

    public static void runOnMainThread(final Function function, final Object arg) {
        KonyMain.getMainHandler().post(() -> function.execute(new Object[]{arg}));
    }

    public static void runOnWorkerThread(final Function function, final Object arg) {
        KonyMain.getRuntime().runOnWorker(() -> function.execute(new Object[]{arg}));
    }

    public static void runOnJsThread(final Function function, final Object arg) {
        KonyMain.getRuntime().runOnJsThread(() -> function.execute(new Object[]{arg}));
    }
}
