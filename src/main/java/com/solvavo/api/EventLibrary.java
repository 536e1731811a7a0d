package com.solvavo.api;

import com.solvavo.android.KonyMain;
import com.solvavo.libintf.Library;

/**
 * Runs a library's calls on the main thread without waiting for them, for methods that answer
 * nothing (the bottom sheet's dialog calls).
 */
public final class EventLibrary implements Library {
    private final Library target;

    public EventLibrary(Library target) {
        this.target = target;
    }

    @Override
    public Object[] execute(String methodName, Object[] args) {
        KonyMain.runOnMainThread(new EventDispatchTask(this, methodName, args));
        return null;
    }

    final Object[] dispatchMethod(String methodName, Object[] args) {
        return target.execute(methodName, args);
    }

    @Override
    public Object[] execute(int methodId, Object[] args) {
        return new Object[0];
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
