/*
 * Receives an operation's outcome: its result, or an error on failure.
 */
package sync.kony.com.syncv2library.Android.SyncMFInterface;

public interface SyncCallback {
    void onSuccess(Object result);

    void onFailure(Object error);
}
