/*
 * A single sentinel value stands for script null and undefined. readResolve keeps it a single
 * instance after deserialization, so identity checks against nil still hold.
 */
package com.solvavo.vm;

import java.io.Serializable;

/**
 * The script's null and undefined.
 */
public final class LuaNil implements Serializable {
    public static final LuaNil nil = new LuaNil();

    private LuaNil() {
    }

    private Object readResolve() {
        return nil;
    }

    @Override
    public String toString() {
        return "nil";
    }
}
