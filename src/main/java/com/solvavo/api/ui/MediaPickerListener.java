package com.solvavo.api.ui;

import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

/**
 * Receives what the media picker started by KonyMain.openMediaPicker returns.
 */
public interface MediaPickerListener {
    void onMediaPicked(boolean status, Uri uri, String fileName, int fileSize);

    void onMultipleMediaPicked(boolean status, List<Uri> uriList, ArrayList<String> fileList, int errorCode);
}
