package com.google.android.gms.wearable;

/** Stand-in for play-services-wearable's Node (see Wearable): a device of the wearable network. */
public interface Node {
    String getDisplayName();

    String getId();

    boolean isNearby();
}
