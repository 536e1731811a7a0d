/*
 * POST body formats, each with the MIME type POST sends as Content-Type when the caller's headers
 * lack one.
 */
package com.wellato.sdkcommons.Network;

public enum KNYRequestContentType {
    KNYRequestContentTypeJSON("application/json"),
    KNYRequestContentTypeFormURLEncoded("application/x-www-form-urlencoded");

    private final String mimeType;

    KNYRequestContentType(String mimeType) {
        this.mimeType = mimeType;
    }

    public final String getMimeType() {
        return mimeType;
    }
}
