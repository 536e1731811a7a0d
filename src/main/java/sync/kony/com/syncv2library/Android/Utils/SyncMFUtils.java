/*
 * Keeps the client's token and reporting params as process-wide values, and delivers results to
 * callbacks that may be absent.
 */
package sync.kony.com.syncv2library.Android.Utils;

import sync.kony.com.syncv2library.Android.SyncMFInterface.SyncCallback;

/**
 * The client's token and reporting params, and the callback helpers that log when no callback is given.
 */
public final class SyncMFUtils {
    /**
     * volatile makes a value set on one thread visible to others; the two fields are set
     * separately, and no lock ties them together.
     */
    private static volatile String token;
    private static volatile String reportingParams;

    private SyncMFUtils() {
    }

    public static void setToken(String value) {
        token = value;
    }

    public static String getToken() {
        return token;
    }

    public static void setReportingParams(String value) {
        reportingParams = value;
    }

    public static String getReportingParams() {
        return reportingParams;
    }

    public static void invokeSuccessCallBack(SyncCallback callback, Object result, String tag, String msgIfNoCallback) {
        if (callback != null) {
            callback.onSuccess(result);
        } else {
            // Without a callback the result is dropped and only the given warning is logged.
            CommonUtils.printMissingCallbackMsg(tag, msgIfNoCallback);
        }
    }

    public static void invokeFailureCallBack(SyncCallback callback, Object error, String tag, String msgIfNoCallback) {
        if (callback != null) {
            callback.onFailure(error);
        } else {
            CommonUtils.printMissingCallbackMsg(tag, msgIfNoCallback);
        }
    }
}
