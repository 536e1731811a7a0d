package com.solvavo.vm;

/**
 * The handle of a script object held from Java.
 */
public final class JSObjectRef {
    public final long handle;

    public JSObjectRef(long handle) {
        this.handle = handle;
    }
}
