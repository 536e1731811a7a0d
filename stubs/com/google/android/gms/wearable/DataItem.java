package com.google.android.gms.wearable;

import android.net.Uri;

/** Stand-in for play-services-wearable's DataItem (see Wearable): a data item at a wear:// uri. */
public class DataItem {
    private final Uri uri;
    final DataMap dataMap;

    DataItem(Uri uri, DataMap dataMap) {
        this.uri = uri;
        this.dataMap = dataMap;
    }

    public Uri getUri() {
        return uri;
    }
}
