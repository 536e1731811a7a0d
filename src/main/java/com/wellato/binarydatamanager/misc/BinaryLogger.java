/*
 * Static wrappers sending messages to the runtime logger under one tag, each method passing its
 * own fixed level number; BinaryDataManager logs each written chunk through logDebug.
 */
package com.wellato.binarydatamanager.misc;

import com.solvavo.android.KonyApplication;

/**
 * The binary data manager's logger; it writes to the runtime's logger.
 */
public final class BinaryLogger {
    /**
     * Tag attached to every message.
     */
    private static final String TAG = "BinaryDataManager";

    private BinaryLogger() {
    }

    public static void logDebug(String msg) {
        KonyApplication.getKonyLoggerInstance().log(0, TAG, msg);
    }

    public static void logInfo(String msg) {
        KonyApplication.getKonyLoggerInstance().log(4, TAG, msg);
    }

    public static void logWarning(String msg) {
        KonyApplication.getKonyLoggerInstance().log(3, TAG, msg);
    }

    public static void logError(String msg) {
        KonyApplication.getKonyLoggerInstance().log(2, TAG, msg);
    }
}
