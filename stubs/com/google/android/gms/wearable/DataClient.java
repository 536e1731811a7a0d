package com.google.android.gms.wearable;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

/** Stand-in for play-services-wearable's DataClient (see Wearable): puts data items into the shared data layer. */
public class DataClient {

    public interface OnDataChangedListener {
        void onDataChanged(DataEventBuffer dataEvents);
    }

    public Task<DataItem> putDataItem(PutDataRequest request) {
        DataItem item = new DataItem(request.getUri(), request.dataMap);
        // Each put is delivered, even an unchanged one; the library signals only real changes.
        Wearable.deliver(item);
        return Tasks.forResult(item);
    }

    public Task<Void> addListener(OnDataChangedListener listener) {
        Wearable.dataListeners.add(listener);
        return Tasks.forResult(null);
    }

    public Task<Boolean> removeListener(OnDataChangedListener listener) {
        return Tasks.forResult(Wearable.dataListeners.remove(listener));
    }
}
