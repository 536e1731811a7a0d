package com.solvavo.vm;

/**
 * An error thrown by a script.
 */
public class KonyJSException extends Exception {
    /** The value the script threw. */
    public Object error;

    public KonyJSException(String message) {
        super(message);
    }
}
