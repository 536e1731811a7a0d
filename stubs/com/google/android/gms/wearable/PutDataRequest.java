package com.google.android.gms.wearable;

import android.net.Uri;

/** Stand-in for play-services-wearable's PutDataRequest (see Wearable): a data item to put, by this node. */
public class PutDataRequest {
    private final Uri uri;
    final DataMap dataMap;
    private boolean urgent;

    PutDataRequest(String path, DataMap dataMap) {
        this.uri = Uri.parse("wear://" + Wearable.LOCAL_NODE + path);
        this.dataMap = dataMap;
    }

    public Uri getUri() {
        return uri;
    }

    public PutDataRequest setUrgent() {
        urgent = true;
        return this;
    }

    public boolean isUrgent() {
        return urgent;
    }
}
