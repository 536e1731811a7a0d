package com.solvavo.libintf;

/**
 * A native library reached from JavaScript: each JS call on its namespace or class runs execute.
 */
public interface Library {
    Object[] execute(String methodName, Object[] args);

    Object[] execute(int methodId, Object[] args);

    String getNameSpace();

    String[] getMethods();
}
