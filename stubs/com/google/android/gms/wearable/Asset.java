package com.google.android.gms.wearable;

import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.FileInputStream;
import java.io.IOException;

/**
 * Stand-in for play-services-wearable's Asset (see Wearable): a large value of a data item, as bytes (a file
 * descriptor is read at once, as the data layer takes it over) or as a Uri.
 */
public class Asset {
    private final byte[] data;
    private final Uri uri;

    private Asset(byte[] data, Uri uri) {
        this.data = data;
        this.uri = uri;
    }

    public static Asset createFromBytes(byte[] data) {
        return new Asset(data, null);
    }

    public static Asset createFromUri(Uri uri) {
        return new Asset(null, uri);
    }

    public static Asset createFromFd(ParcelFileDescriptor fd) {
        try (FileInputStream in = new ParcelFileDescriptor.AutoCloseInputStream(fd)) {
            return new Asset(in.readAllBytes(), null);
        } catch (IOException e) {
            throw new IllegalArgumentException(e);
        }
    }

    public byte[] getData() {
        return data;
    }

    public Uri getUri() {
        return uri;
    }
}
