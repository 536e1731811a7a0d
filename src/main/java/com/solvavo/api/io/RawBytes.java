/*
 * Wraps one source of bytes for the script and reads it on demand as a stream, a byte array or
 * UTF-8 text. The constructor picks a content type from the source's class and keeps the source as
 * content; getInputStream then chooses how to open it from that content's class. Reads are not
 * cached: each getBytes opens and reads the source again, and a Bitmap is recompressed every time.
 */
package com.solvavo.api.io;

import android.graphics.Bitmap;
import android.net.Uri;

import com.solvavo.android.KonyMain;
import com.solvavo.js.api.KonyJSObject;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

/**
 * The peer of voltmx.types.RawBytes: bytes held as a file (1000, or 1002 from a path), a list of
 * picked Uris (1001), a Uri (1003), a Bitmap (1004) or a byte array (1005).
 */
public class RawBytes extends KonyJSObject {
    /**
     * Kept as given, except that a Uri is stored as its string form.
     */
    private final Object source;
    /**
     * A String source is held here as a File; clear sets it to null.
     */
    private Object content;
    /**
     * Fixed at construction and unchanged by clear.
     */
    private final int contentType;
    /**
     * Only stored and passed on to clones.
     */
    private final int options;

    public RawBytes(Object source, long handle) {
        this(source, 0, handle);
    }

    public RawBytes(Object source, int options, long handle) {
        this.options = options;
        this.nativeHandle = handle;
        // A String is a file path, so reading it opens that file.
        if (source instanceof String) {
            content = new File((String) source);
            contentType = 1002;
        } else if (source instanceof File) {
            content = source;
            contentType = 1000;
        } else if (source instanceof Uri) {
            content = source;
            contentType = 1003;
        } else if (source instanceof List) {
            content = source;
            contentType = 1001;
        } else if (source instanceof Bitmap) {
            content = source;
            contentType = 1004;
        } else {
            // Anything unmatched, a byte array or null among them, gets 1005.
            content = source;
            contentType = 1005;
        }
        this.source = source instanceof Uri ? source.toString() : source;
    }

    public int getContentType() {
        return contentType;
    }

    public Object getContent() {
        return content;
    }

    public Object getRawContent() {
        return content;
    }

    public Object getSource() {
        return source;
    }

    /** The bytes to read, or null when there are none. */
    public InputStream getInputStream() {
        try {
            if (content instanceof File) {
                return new FileInputStream((File) content);
            } else if (content instanceof Uri) {
                return KonyMain.getAppContext().getContentResolver().openInputStream((Uri) content);
            } else if (content instanceof Bitmap) {
                // The Bitmap is compressed to PNG at quality 100 in memory on each call.
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                ((Bitmap) content).compress(Bitmap.CompressFormat.PNG, 100, out);
                return new ByteArrayInputStream(out.toByteArray());
            } else if (content instanceof byte[]) {
                return new ByteArrayInputStream((byte[]) content);
            }
        } catch (IOException e) {
            return null;
        }
        // A List of Uris, any other object, or cleared content yields no stream.
        return null;
    }

    /** All the bytes, or null when there are none. */
    public byte[] getBytes() {
        // A null stream is allowed as a try-with-resources resource and is simply not closed.
        try (InputStream in = getInputStream()) {
            return in == null ? null : in.readAllBytes();
        } catch (IOException e) {
            return null;
        }
    }

    public Object readAsText() {
        byte[] bytes = getBytes();
        return bytes == null ? null : new String(bytes, java.nio.charset.StandardCharsets.UTF_8);
    }

    public String getResourcePath() {
        // Only file and Uri contents have a path; others give null.
        return content instanceof File ? ((File) content).getAbsolutePath()
                : content instanceof Uri ? content.toString() : null;
    }

    public void clear() {
        // Afterwards every read returns null, while the content type and source stay.
        content = null;
    }

    public Object cloneBytes() {
        byte[] bytes = getBytes();
        // The copy holds the bytes themselves, so it is type 1005 and no longer reads the original
        // source.
        return bytes == null ? null : new RawBytes(bytes, options, 0);
    }
}
