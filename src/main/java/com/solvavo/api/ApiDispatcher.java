package com.solvavo.api;

import android.os.Looper;

import com.solvavo.android.KonyMain;
import com.solvavo.api.ui.BlockingRunnable;
import com.solvavo.libintf.Library;

/**
 * Runs a library's calls on the main thread and waits for their answer; an error the call raises
 * reaches the caller (the canvas, whose view draws on the main thread).
 */
public final class ApiDispatcher implements Library {
    private final Library target;
    Object[] result;

    public ApiDispatcher(Library target) {
        this.target = target;
    }

    static Object[] invoke(ApiDispatcher owner, String methodName, Object[] args) {
        return owner.target.execute(methodName, args);
    }

    private Object[] run(Runnable task) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            task.run();
        } else {
            BlockingRunnable blocking = new BlockingRunnable(task);
            KonyMain.getMainHandler().post(blocking);
            blocking.waitForCompletion();
        }
        return result;
    }

    @Override
    public synchronized Object[] execute(String methodName, Object[] args) {
        return run(new ApiExecTask(this, methodName, args));
    }

    /** The method of that index in the library's method list. */
    @Override
    public synchronized Object[] execute(int methodId, Object[] args) {
        return run(new ApiInvokeTask(this, target.getMethods()[methodId], args));
    }

    @Override
    public String getNameSpace() {
        return target.getNameSpace();
    }

    @Override
    public String[] getMethods() {
        return target.getMethods();
    }
}
