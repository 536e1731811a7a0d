package sync.kony.com.syncv2library.Android.Utils;

import sync.kony.com.syncv2library.Android.Constants.SDKObjectRecordAction;

/**
 * The change codes of records held back from upload, and the codes they take when released.
 */
public final class MarkForUploadUtils {
    static final SDKObjectRecordAction[] DEFERRED = {SDKObjectRecordAction.deferredcreate, SDKObjectRecordAction.deferredupdate,
            SDKObjectRecordAction.deferreddelete, SDKObjectRecordAction.deferredAndDontTrackIntermediateUpdates};
    static final SDKObjectRecordAction[] RELEASED = {SDKObjectRecordAction.create, SDKObjectRecordAction.update,
            SDKObjectRecordAction.delete, SDKObjectRecordAction.dontTrackIntermediateUpdates};

    private MarkForUploadUtils() {
    }

    /**
     * @return the deferred codes joined with "','", to sit inside IN ('...')
     */
    public static String getDeferredActionCodesAsString() {
        StringBuilder codes = new StringBuilder();
        for (SDKObjectRecordAction action : DEFERRED) {
            codes.append(codes.length() > 0 ? "','" : "").append(action.getActionCode());
        }
        return codes.toString();
    }

    public static SDKObjectRecordAction[] getDeferredActions() {
        return DEFERRED.clone();
    }

    public static SDKObjectRecordAction[] getReleasedActions() {
        return RELEASED.clone();
    }
}
