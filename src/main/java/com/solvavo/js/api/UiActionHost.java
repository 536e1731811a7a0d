package com.solvavo.js.api;

import com.solvavo.android.KonyMain;
import com.solvavo.vm.Function;

/**
 * Runs the UI-state tasks on the main thread after a form is shown or the app's state is reset,
 * and then the script's callback.
 */
public final class UiActionHost {
    private static final UiActionHost host = new UiActionHost();

    /** After a form is shown: the UI state is refreshed, then the callback (may be null) runs. */
    public static void formShown(Function callback) {
        KonyMain.runOnMainThread(new PageLoadTask(host, callback));
    }

    /** The UI state is cleaned up and reinitialised, then the callback (may be null) runs. */
    public static void resetState(Function callback) {
        KonyMain.runOnMainThread(new CleanupTask(host, callback));
    }

    void executeCallback(Function callback) {
        callback.execute(new Object[0]);
    }
}
