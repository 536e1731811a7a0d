/*
 * Keeps the accepted public-key hashes in one static set that every instance shares. configure
 * refills the set from properties, isPinningEnabled reports whether it holds anything, and
 * handlePinning checks a live connection against it. While the set is empty, handlePinning throws
 * for every chain, so callers check isPinningEnabled before calling it.
 */
package com.wellato.sdkcommons.Network.NetworkCore;

import android.util.Base64;

import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.cert.Certificate;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLPeerUnverifiedException;

/**
 * Checks that the server's certificate chain holds a public key whose SHA-256 (Base64) is listed under
 * "publickey.hashes" (comma separated) in application.properties. No list means no pinning.
 */
final class KNYPublicKeyPinningManager {
    private static final Set<String> pinnedHashes = new HashSet<>();

    static boolean isPinningEnabled() {
        return !pinnedHashes.isEmpty();
    }

    static void configure(Properties properties) {
        pinnedHashes.clear();
        String hashes = properties.getProperty("publickey.hashes", "").trim();
        if (hashes.length() > 0) {
            // The split regex also strips spaces around each comma, so "a , b" gives {"a","b"}.
            // Because the set is cleared first, a later configure call replaces the pins instead
            // of adding to them.
            pinnedHashes.addAll(Arrays.asList(hashes.split("\\s*,\\s*")));
        }
    }

    void handlePinning(HttpsURLConnection connection) throws GeneralSecurityException, SSLPeerUnverifiedException {
        // One digest object is reused for every certificate, because digest() resets it after each
        // call.
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        // The connection must already be connected, or its server certificates cannot be read.
        for (Certificate certificate : connection.getServerCertificates()) {
            // getEncoded gives the key's SubjectPublicKeyInfo bytes, so a pin follows the public
            // key, not the certificate that wraps it.
            String hash = Base64.encodeToString(digest.digest(certificate.getPublicKey().getEncoded()), Base64.NO_WRAP);
            // A match on any certificate in the chain, the leaf or an issuer, accepts the
            // connection.
            if (pinnedHashes.contains(hash)) {
                return;
            }
        }
        // The connection is closed before the exception is thrown, so nothing more is read from a
        // server whose chain did not match.
        connection.disconnect();
        throw new SSLPeerUnverifiedException("No pinned public key in the server's certificate chain");
    }
}
