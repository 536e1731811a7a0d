/*
 * Downloads one binary per call through a NetworkTask and stores it on disk. download opens a part
 * file beside the target, and a listener on the task writes each reported chunk at its own offset
 * and updates a progress map passed to every callback. On the Ended state the listener closes the
 * part file and renames it to the target. A write, close or rename failure, or an Errored state,
 * closes and deletes the part file and reports onDownloadFailure instead.
 */
package com.wellato.binarydatamanager;

import com.wellato.TaskFramework.Constants.TaskState;
import com.wellato.TaskFramework.Core.Task;
import com.wellato.binarydatamanager.OnlineBinaryCallbacks.IBinaryDownloadCallbacks;
import com.wellato.binarydatamanager.exception.BinaryDataException;
import com.wellato.binarydatamanager.misc.BinaryLogger;
import com.wellato.binarydatamanager.misc.Chunk;
import com.wellato.binarydatamanager.task.NetworkTask;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.HashMap;
import java.util.Map;

/**
 * Downloads binaries with a NetworkTask, writing each chunk into a part file that becomes the target file once
 * the download ends.
 */
public final class BinaryDataManager {
    /**
     * Single shared instance; all state of a download lives in locals of its download call.
     */
    private static final BinaryDataManager INSTANCE = new BinaryDataManager();

    public static BinaryDataManager getSharedInstance() {
        return INSTANCE;
    }

    /**
     * @param inputContext the NetworkTask's input (BlobID, URL, ScopeName, TableName, PrimaryKeyTable, ...)
     */
    public final void download(Map<String, Object> inputContext, final File target, final IBinaryDownloadCallbacks callbacks) {
        final String blobId = String.valueOf(inputContext.get("BlobID"));
        final File part = new File(target.getPath() + ".part");
        final HashMap<String, Object> context = new HashMap<>();
        // One-element holder, so the anonymous listener can reach the part file opened in the try
        // block below.
        final RandomAccessFile[] file = new RandomAccessFile[1];
        try {
            target.getParentFile().mkdirs();
            file[0] = new RandomAccessFile(part, "rw");
            // Truncates bytes left in the part file by an earlier attempt, so stale data past the
            // new chunks cannot survive into the target.
            file[0].setLength(0);
        } catch (IOException e) {
            callbacks.onDownloadFailure(blobId, new BinaryDataException(6000, "Cannot write " + part, e, blobId), context);
            return;
        }
        NetworkTask task = new NetworkTask("BinaryDownload-" + blobId);
        task.setInputContext(inputContext);
        task.setListener(new Task.TaskListener() {
            @Override
            public void onTaskContextUpdated(Task task) {
                Chunk chunk = (Chunk) task.getOutputContext().get("DataChunk");
                try {
                    // Seeking to the chunk's start places each chunk by offset, so the file comes
                    // out right whatever order the chunks arrive in.
                    file[0].seek(chunk.getStart());
                    file[0].write(chunk.getData());
                } catch (IOException e) {
                    // Cancelling moves the task to Cancelled, a state this listener ignores, so
                    // fail below gives the only failure report.
                    task.cancel();
                    fail(new BinaryDataException(6000, "Cannot write " + part, e, blobId));
                    return;
                }
                context.put("TotalFileSize", task.getOutputContext().get("TotalFileSize"));
                context.put("BytesDownloaded", chunk.getEnd());
                BinaryLogger.logDebug("Downloaded " + chunk.getEnd() + " bytes of " + blobId);
                callbacks.onChunkDownloadCompleted(blobId, chunk.getEnd(), chunk.getTotalSize(), context);
            }

            @Override
            public void onTaskStateChanged(Task task, TaskState state, Exception error) {
                if (state == TaskState.Ended) {
                    // close runs first; if it fails the rename is skipped, and fail closes again
                    // and deletes the part file.
                    if (close() && part.renameTo(target)) {
                        callbacks.onFileDownloadCompleted(blobId, target.getAbsolutePath(), context);
                    } else {
                        fail(new BinaryDataException(6000, "Cannot write " + target, blobId));
                    }
                } else if (state == TaskState.Errored) {
                    fail(error instanceof BinaryDataException ? (BinaryDataException) error
                            : new BinaryDataException(6000, "Binary download failed: " + error.getMessage(), error, blobId));
                }
            }

            private boolean close() {
                try {
                    file[0].close();
                    return true;
                } catch (IOException e) {
                    return false;
                }
            }

            private void fail(BinaryDataException error) {
                close();
                part.delete();
                callbacks.onDownloadFailure(blobId, error, context);
            }
        });
        // Started is reported before start, because Task.start validates input synchronously, and
        // invalid input reaches fail, and so onDownloadFailure, before download returns.
        callbacks.onFileDownloadStarted(blobId, context);
        task.start();
    }
}
