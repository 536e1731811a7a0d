package com.google.android.gms.wearable;

/** Stand-in for play-services-wearable's DataEvent (see Wearable): a data item that changed. */
public class DataEvent {
    public static final int TYPE_CHANGED = 1;
    private final DataItem item;

    DataEvent(DataItem item) {
        this.item = item;
    }

    public int getType() {
        return TYPE_CHANGED;
    }

    public DataItem getDataItem() {
        return item;
    }
}
