package com.solvavo.api.ui;

import java.io.Serializable;

/**
 * Puts a number into a message bundle in the form the script receives it.
 */
public final class ValueWrapper {
    private ValueWrapper() {
    }

    public static Serializable wrap(int value) {
        return (double) value;
    }
}
