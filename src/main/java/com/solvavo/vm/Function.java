package com.solvavo.vm;

import com.solvavo.vmintf.KonyJavaScriptVM;

/**
 * A script function held from Java. Two wrappers of the same script function are equal.
 */
public class Function {
    public final org.mozilla.javascript.Function jsFunction;
    private final KonyJavaScriptVM vm;

    public Function(KonyJavaScriptVM vm, org.mozilla.javascript.Function jsFunction) {
        this.vm = vm;
        this.jsFunction = jsFunction;
    }

    /** Calls the function on the calling thread; the result array holds its converted return value. */
    public Object[] execute(Object[] args) {
        return vm.call(this, args);
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof Function && ((Function) other).jsFunction == jsFunction;
    }

    @Override
    public int hashCode() {
        return System.identityHashCode(jsFunction);
    }
}
