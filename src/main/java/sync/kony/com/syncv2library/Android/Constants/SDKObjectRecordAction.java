package sync.kony.com.syncv2library.Android.Constants;

/**
 * The change a record carries, with the code stored in konysyncchangetype.
 */
public enum SDKObjectRecordAction {
    create(10), update(20), partialupdate(30), delete(40),
    deferredcreate(50), deferredupdate(60), deferreddelete(70),
    dontTrackIntermediateUpdates(80), deferredAndDontTrackIntermediateUpdates(90);

    private final int actionCode;

    SDKObjectRecordAction(int actionCode) {
        this.actionCode = actionCode;
    }

    public final int getActionCode() {
        return actionCode;
    }
}
