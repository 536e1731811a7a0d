/*
 * Forwards the sync library's tagged log messages to the application runtime's logger, which is
 * fetched again on every call. One instance, created eagerly, is shared. The methods differ only
 * in the fixed level number they pass, so changing a level means changing that number here.
 */
package sync.kony.com.syncv2library.Android.Logger;

import com.solvavo.android.KonyApplication;

/**
 * The sync library's logger; it writes to the runtime's logger.
 */
public final class SyncLogger {
    /**
     * Created when the class loads. The class has no fields to guard, so sharing it across threads
     * needs no locking.
     */
    private static final SyncLogger INSTANCE = new SyncLogger();

    public static SyncLogger getSharedInstance() {
        return INSTANCE;
    }

    public final void logTrace(String tag, String msg) {
        KonyApplication.getKonyLoggerInstance().log(1, tag, msg);
    }

    public final void logDebug(String tag, String msg) {
        KonyApplication.getKonyLoggerInstance().log(0, tag, msg);
    }

    public final void logInfo(String tag, String msg) {
        KonyApplication.getKonyLoggerInstance().log(4, tag, msg);
    }

    public final void logWarning(String tag, String msg) {
        KonyApplication.getKonyLoggerInstance().log(3, tag, msg);
    }

    public final void logError(String tag, String msg) {
        KonyApplication.getKonyLoggerInstance().log(2, tag, msg);
    }
}
