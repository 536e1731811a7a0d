package com.solvavo.api.db;

/**
 * A database that cannot be opened or used.
 */
public class IKonySQLException extends RuntimeException {
    public IKonySQLException(String message, Throwable cause) {
        super(message, cause);
    }
}
