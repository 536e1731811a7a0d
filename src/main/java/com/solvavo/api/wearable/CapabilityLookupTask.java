package com.solvavo.api.wearable;

import com.google.android.gms.wearable.CapabilityInfo;
import com.google.android.gms.wearable.Wearable;
import com.solvavo.android.KonyApplication;
import com.solvavo.vm.Function;

/**
 * The Class CapabilityLookupTask is the Runnable class used to look up a
 * capability on a background thread.
 */
final class CapabilityLookupTask implements Runnable {

    /**
     * The wearable module.
     */
    private WearableModule module;

    /**
     * The capability.
     */
    private String capability;

    /**
     * The holder.
     */
    final WearableModule.ResultHolder<CapabilityInfo> holder;

    /**
     * The callback.
     */
    final Function callback;

    /**
     * Instantiates a new capability lookup task.
     *
     * @param module     the wearable module
     * @param capability the capability
     * @param holder     the holder
     * @param callback   the callback
     */
    CapabilityLookupTask(WearableModule module, String capability,
                         WearableModule.ResultHolder<CapabilityInfo> holder,
                         Function callback) {
        // Holds the inputs for one lookup. A new instance is created for each
        // WearableModule.getCapability call.
        this.module = module;
        this.capability = capability;
        this.holder = holder;
        this.callback = callback;
    }

    @Override
    public final void run() {
        // getCapability returns a Task at once and the result reaches CapabilityResultListener.
        // The thread started by WearableModule.getCapability ends right after registering the
        // listener.
        Wearable.getCapabilityClient(
                KonyApplication.getAppContext()).getCapability(capability, 0)
                .addOnCompleteListener(new CapabilityResultListener(this));
    }
}
