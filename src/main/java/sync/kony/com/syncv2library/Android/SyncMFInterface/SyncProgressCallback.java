package sync.kony.com.syncv2library.Android.SyncMFInterface;

import java.util.HashMap;

/**
 * Told after each phase of a sync session: keys objectServiceName, phase ("upload" or "download") and count.
 */
public interface SyncProgressCallback {
    void onProgress(HashMap<String, Object> progress);
}
