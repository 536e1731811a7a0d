package com.google.android.gms.wearable;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

/** Stand-in for play-services-wearable's CapabilityClient (see Wearable): which peer nodes have a capability. */
public class CapabilityClient {
    public static final int FILTER_ALL = 0;

    public interface OnCapabilityChangedListener {
        void onCapabilityChanged(CapabilityInfo capabilityInfo);
    }

    public Task<Void> addListener(OnCapabilityChangedListener listener, String capability) {
        Wearable.capabilityListeners.put(listener, capability);
        return Tasks.forResult(null);
    }

    public Task<Boolean> removeListener(OnCapabilityChangedListener listener, String capability) {
        return Tasks.forResult(Wearable.capabilityListeners.remove(listener, capability));
    }

    /**
     * nodeFilter is ignored here, unlike the library, where FILTER_REACHABLE keeps only reachable
     * nodes.
     */
    public Task<CapabilityInfo> getCapability(String capability, int nodeFilter) {
        return Tasks.forResult(Wearable.capability(capability));
    }
}
