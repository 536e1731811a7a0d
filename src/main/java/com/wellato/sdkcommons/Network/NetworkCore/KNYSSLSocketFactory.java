/*
 * Builds HTTPS socket factories for a protocol name that configure sets in a static field shared
 * by all callers. Each getSocketFactory call makes a new SSLContext.
 */
package com.wellato.sdkcommons.Network.NetworkCore;

import java.security.GeneralSecurityException;
import java.util.Properties;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;

/**
 * The socket factory for HTTPS connections, using the TLS protocol named in application.properties.
 */
final class KNYSSLSocketFactory {
    private static String protocol = "TLS";

    private KNYSSLSocketFactory() {
    }

    static void configure(Properties properties) {
        // A missing property resets the protocol to "TLS" instead of keeping an earlier value.
        protocol = properties.getProperty("ssl.protocol", "TLS");
    }

    static SSLSocketFactory getSocketFactory() throws GeneralSecurityException {
        SSLContext context = SSLContext.getInstance(protocol);
        // Null arguments select the platform's default key managers, trust store and randomness.
        // An unknown protocol name has already failed in getInstance above.
        context.init(null, null, null);
        return context.getSocketFactory();
    }
}
