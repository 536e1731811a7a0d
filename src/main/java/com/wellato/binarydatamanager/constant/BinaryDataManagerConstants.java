/*
 * Shared zero-length byte array for callers needing an empty buffer.
 */
package com.wellato.binarydatamanager.constant;

public final class BinaryDataManagerConstants {
    public static final byte[] EMPTY_BUFFER = new byte[0];

    private BinaryDataManagerConstants() {
    }
}
