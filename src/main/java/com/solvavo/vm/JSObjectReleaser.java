/*
 * Receives a JSObjectRef back when the script object it names is no longer needed.
 */
package com.solvavo.vm;

public interface JSObjectReleaser {
    void release(JSObjectRef ref);
}
