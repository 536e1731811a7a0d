/*
 * Holds what send builds for one request: the full URL with its query already joined, the method,
 * the headers and the body bytes, which are empty for a body-less POST and null for GET. All
 * fields are fixed at construction.
 */
package com.wellato.sdkcommons.Network.NetworkCore;

import java.net.URL;
import java.util.Map;

/**
 * The URL, method ("GET" or "POST"), headers and body of an HTTP request.
 */
public class KNYHttpRequest {
    private final URL url;
    private final String method;
    private final Map<String, String> headers;
    private final byte[] body;

    public KNYHttpRequest(URL url, String method, Map<String, String> headers, byte[] body) {
        this.url = url;
        this.method = method;
        this.headers = headers;
        this.body = body;
    }

    public final URL getUrl() {
        return url;
    }

    public final String getMethod() {
        return method;
    }

    public final Map<String, String> getHeaders() {
        return headers;
    }

    public final byte[] getBody() {
        return body;
    }
}
