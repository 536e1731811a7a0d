package com.solvavo.api.io;

import com.solvavo.js.api.KonyJSObject;

import java.io.File;

/**
 * A file object of the script, the type that the media API takes; FileHandle is the one
 * voltmx.io hands out.
 */
public abstract class KonyFile extends KonyJSObject {
    protected File file;

    /** The file on disk this object stands for. */
    public final File getFile() {
        return file;
    }
}
