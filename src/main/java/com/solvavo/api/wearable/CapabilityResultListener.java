package com.solvavo.api.wearable;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.wearable.CapabilityInfo;
import com.solvavo.android.KonyApplication;

/**
 * Takes the result of a capability lookup and hands it to the lookup's callback the way a capability change
 * is handed on: the capability name and the table of its nodes.
 */
final class CapabilityResultListener implements OnCompleteListener<CapabilityInfo> {

    /**
     * The lookup task.
     */
    private final CapabilityLookupTask lookup;

    CapabilityResultListener(CapabilityLookupTask lookup) {
        this.lookup = lookup;
    }

    @Override
    public final void onComplete(Task<CapabilityInfo> task) {
        if (!task.isSuccessful()) {
            KonyApplication.getKonyLoggerInstance().log(2, WearableModule.TAG,
                    "getCapabilityAsync failed: " + task.getException());
            return;
        }
        lookup.holder.value = task.getResult();
        WearableModule.getInstance().new CapabilityListener(lookup.holder.value.getName(), lookup.callback, null)
                .onCapabilityChanged(lookup.holder.value);
    }
}
