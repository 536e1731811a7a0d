package com.wellato.sdkcommons.Network;

/**
 * The result of the message integrity check on a response.
 */
public enum KNYIntegrityCheckStatus {
    notChecked, passed, failed;

    public final String getKNYIntegrityCheckStatusValue() {
        return name();
    }
}
