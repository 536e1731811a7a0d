/*
 * Carries one HTTP exchange between the caller and the code that performs it. The request and
 * options are fixed at construction. The response and exception start null and are filled in later
 * through the setters. The connection timeout is the constant 30000 for every instance and is
 * never read from the options map.
 */
package com.wellato.sdkcommons.Network.NetworkCore;

import com.wellato.sdkcommons.Exceptions.NetworkException;

import java.util.Map;

/**
 * One HTTP exchange: the request and its options going in, the response or the exception coming out.
 */
public class KNYHttpServiceParameters {
    private static final int CONNECTION_TIMEOUT = 30000;
    private final KNYHttpRequest request;
    private final Map<String, Object> options;
    private KNYHttpResponse response;
    private NetworkException exception;

    public KNYHttpServiceParameters(KNYHttpRequest request, Map<String, Object> options) {
        this.request = request;
        this.options = options;
    }

    public final KNYHttpRequest getRequest() {
        return request;
    }

    public final int getConnectionTimeout() {
        return CONNECTION_TIMEOUT;
    }

    public final Map<String, Object> getOptions() {
        return options;
    }

    public final KNYHttpResponse getResponse() {
        return response;
    }

    public final void setResponse(KNYHttpResponse response) {
        this.response = response;
    }

    public final NetworkException getException() {
        return exception;
    }

    public final void setException(NetworkException exception) {
        this.exception = exception;
    }
}
