/*
 * Checked exception carrying a numeric error code and the blob ID of the failed download, so a
 * callback can tell which file failed and how.
 */
package com.wellato.binarydatamanager.exception;

/**
 * A failed binary download: 6001 no connection, 6002 server error, 6003 HTTP error, 6004 no Content-Range,
 * 6000 anything else.
 */
public class BinaryDataException extends Exception {
    private final int errorCode;
    private final String blobId;

    /**
     * Used where no underlying exception exists, such as a failed rename.
     */
    public BinaryDataException(int errorCode, String message, String blobId) {
        this(errorCode, message, null, blobId);
    }

    public BinaryDataException(int errorCode, String message, Throwable cause, String blobId) {
        super(message, cause);
        this.errorCode = errorCode;
        this.blobId = blobId;
    }

    public final int getErrorCode() {
        return errorCode;
    }

    public final String getBlobId() {
        return blobId;
    }
}
