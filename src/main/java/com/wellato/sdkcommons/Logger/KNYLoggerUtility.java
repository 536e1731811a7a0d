/*
 * Singleton forwarding SDK commons messages to the runtime logger under one tag, each method
 * passing its own fixed level number. It holds no state of its own; the network utility logs
 * request failures through logError.
 */
package com.wellato.sdkcommons.Logger;

import com.solvavo.android.KonyApplication;

/**
 * The SDK commons logger; it writes to the runtime's logger.
 */
public final class KNYLoggerUtility {
    private static final String TAG = "KNYSDKCommons";
    private static final KNYLoggerUtility INSTANCE = new KNYLoggerUtility();

    public static KNYLoggerUtility getSharedInstance() {
        return INSTANCE;
    }

    public final void logDebug(String msg) {
        KonyApplication.getKonyLoggerInstance().log(0, TAG, msg);
    }

    public final void logInfo(String msg) {
        KonyApplication.getKonyLoggerInstance().log(4, TAG, msg);
    }

    public final void logWarning(String msg) {
        KonyApplication.getKonyLoggerInstance().log(3, TAG, msg);
    }

    public final void logError(String msg) {
        KonyApplication.getKonyLoggerInstance().log(2, TAG, msg);
    }
}
