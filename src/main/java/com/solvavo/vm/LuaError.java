package com.solvavo.vm;

/**
 * An error a library raises; the script sees it as an Error carrying code, name and message.
 */
public class LuaError extends RuntimeException {
    public final int code;
    public final String name;

    public LuaError(int code, String name, String message) {
        super(message);
        this.code = code;
        this.name = name;
    }

    public LuaError(String message, int code) {
        this(code, "Error", message);
    }
}
