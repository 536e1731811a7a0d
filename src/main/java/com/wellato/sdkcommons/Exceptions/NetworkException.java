package com.wellato.sdkcommons.Exceptions;

import java.util.HashMap;

/**
 * A failed network call: an error code, its domain and, for HTTP errors, the status and body in userInfo.
 */
public class NetworkException extends Exception {
    private final int errorCode;
    private final String domain;
    private HashMap<String, Object> userInfo;

    public NetworkException(int errorCode, String domain, String message) {
        this(errorCode, domain, message, null);
    }

    public NetworkException(int errorCode, String domain, String message, Throwable cause) {
        super(message, cause);
        this.errorCode = errorCode;
        this.domain = domain;
    }

    public final int getErrorCode() {
        return errorCode;
    }

    public final String getDomain() {
        return domain;
    }

    public final HashMap<String, Object> getUserInfo() {
        return userInfo;
    }

    public final void setUserInfo(HashMap<String, Object> userInfo) {
        this.userInfo = userInfo;
    }
}
