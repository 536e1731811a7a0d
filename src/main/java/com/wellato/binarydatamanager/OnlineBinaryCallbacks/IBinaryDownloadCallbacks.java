/*
 * BinaryDataManager reports per blob ID: started, then one chunk callback per written chunk,
 * ending in either the file-completed or the failure callback; a part file that cannot be opened
 * yields the failure callback alone.
 */
package com.wellato.binarydatamanager.OnlineBinaryCallbacks;

import com.wellato.binarydatamanager.exception.BinaryDataException;
import com.wellato.binarydatamanager.misc.Chunk;

import java.util.HashMap;

public interface IBinaryDownloadCallbacks {
    void onFileDownloadStarted(String fileId, HashMap<String, Object> context);

    void onChunkDownloadCompleted(String fileId, int bytesDownloaded, int totalFileSize, HashMap<String, Object> context);

    void onFileDownloadCompleted(String fileId, String filePath, HashMap<String, Object> context);

    void onDownloadFailure(String fileId, BinaryDataException exception, HashMap<String, Object> context);

    void onStreamDownloadCompleted(String fileId, Chunk chunk, HashMap<String, Object> context);
}
