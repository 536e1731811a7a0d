package com.solvavo.libintf;

/**
 * Base of the JS API libraries. A library that is a JS class builds its Java peer in createInstance.
 */
public abstract class JSLibrary implements Library {

    public JSLibrary() {
    }

    @Override
    public abstract Object[] execute(String methodName, Object[] args);

    @Override
    public Object[] execute(int methodId, Object[] args) {
        return new Object[0];
    }

    @Override
    public String getNameSpace() {
        return null;
    }

    @Override
    public String[] getMethods() {
        return null;
    }

    public Object createInstance(Object[] args, long handle) {
        return null;
    }
}
