/*
 * Mutable holder filled through its setters; nothing is set at construction, so the status code
 * reads 0 until set. The network utility reads the status to flag codes of 400 or more and passes
 * the whole object in the callback map under "httpResponse".
 */
package com.wellato.sdkcommons.Network.NetworkCore;

import java.io.InputStream;
import java.util.List;
import java.util.Map;

/**
 * The status, headers and body (or stream) of an HTTP response.
 */
public class KNYHttpResponse {
    private byte[] body;
    private InputStream responseStream;
    /**
     * Each header name maps to a list, since a header may repeat.
     */
    private Map<String, List<String>> headers;
    private int statusCode;
    private String statusMsg;

    public final byte[] getBody() {
        return body;
    }

    public final void setBody(byte[] body) {
        this.body = body;
    }

    public final InputStream getResponseStream() {
        return responseStream;
    }

    public final void setResponseStream(InputStream responseStream) {
        this.responseStream = responseStream;
    }

    public final Map<String, List<String>> getHeaders() {
        return headers;
    }

    public final void setHeaders(Map<String, List<String>> headers) {
        this.headers = headers;
    }

    public final int getStatusCode() {
        return statusCode;
    }

    public final void setStatusCode(int statusCode) {
        this.statusCode = statusCode;
    }

    public final String getStatusMsg() {
        return statusMsg;
    }

    public final void setStatusMsg(String statusMsg) {
        this.statusMsg = statusMsg;
    }
}
