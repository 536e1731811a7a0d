package com.wellato.binarydatamanager.misc;

/**
 * A downloaded piece of a binary: its bytes, their place [start, end) in the file and the file's total size.
 */
public class Chunk {
    private final byte[] data;
    private final int start;
    private final int end;
    private final int totalSize;

    public Chunk(byte[] data, int start, int end, int totalSize) {
        this.data = data;
        this.start = start;
        this.end = end;
        this.totalSize = totalSize;
    }

    public final byte[] getData() {
        return data;
    }

    public final int getStart() {
        return start;
    }

    public final int getEnd() {
        return end;
    }

    public final int getTotalSize() {
        return totalSize;
    }
}
