/*
 * Checked exception with a numeric code and a domain beside the message; the statement builder
 * throws it with code 2000 and domain "DatabaseError" when insert or update values are missing.
 */
package com.wellato.sdkcommons.Exceptions;

/**
 * A failure while building or running a database statement.
 */
public class KNYDatabaseException extends Exception {
    private final int errorCode;
    private final String domain;

    public KNYDatabaseException(int errorCode, String domain, String message) {
        super(message);
        this.errorCode = errorCode;
        this.domain = domain;
    }

    public final int getErrorCode() {
        return errorCode;
    }

    public final String getDomain() {
        return domain;
    }
}
