package sync.kony.com.syncv2library.Android.SyncMFInterface;

import java.util.HashMap;

import sync.kony.com.syncv2library.Android.Exceptions.OfflineObjectsException;

/**
 * Told when a binary download starts ({fileId, context}), completes ({fileId, context, filePath}) or fails.
 */
public interface BinaryDownloadCallback {
    void onFileDownloadStarted(HashMap<String, Object> response);

    void onFileDownloadCompleted(HashMap<String, Object> response);

    void onDownloadFailure(OfflineObjectsException exception);
}
