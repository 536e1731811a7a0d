/*
 * Keeps at most one foreground data-item listener and one message listener registered with the
 * Wearable clients, each a lambda that forwards events to a script function. Adding a listener
 * first removes the previous one of its kind, and the held lambda is the object later passed to
 * removeListener. The static deliver methods build the script arguments and are also used by
 * KonyWearableListenerService, so both paths hand scripts the same shapes. Registration failures
 * are reported asynchronously through watch().
 */
package com.solvavo.api.wearable;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.wearable.Asset;
import com.google.android.gms.wearable.DataClient;
import com.google.android.gms.wearable.DataEvent;
import com.google.android.gms.wearable.DataEventBuffer;
import com.google.android.gms.wearable.DataMap;
import com.google.android.gms.wearable.DataMapItem;
import com.google.android.gms.wearable.MessageClient;
import com.google.android.gms.wearable.MessageEvent;
import com.google.android.gms.wearable.Wearable;
import com.solvavo.android.KonyApplication;
import com.solvavo.api.io.RawBytes;
import com.solvavo.vm.Function;
import com.solvavo.vm.LuaTable;

/**
 * The data-item and message listeners a script keeps while the app runs (one of each). A received message
 * reaches the script as (path, RawBytes of its data, source node id), a changed data item as (path, table of
 * its values); a failed registration reaches the error callback with its status code.
 */
public final class WearableForegroundListeners {

    /**
     * Created lazily under the class lock by getInstance.
     */
    private static WearableForegroundListeners instance;

    private DataClient.OnDataChangedListener dataListener;

    private MessageClient.OnMessageReceivedListener messageListener;

    public static synchronized WearableForegroundListeners getInstance() {
        if (instance == null) {
            instance = new WearableForegroundListeners();
        }
        return instance;
    }

    public final synchronized void addDataItemListener(final Function onDataItem, Function errorCallback) {
        // Removing first keeps a second call from leaving the old lambda registered and firing
        // alongside the new one.
        removeDataItemListener();
        dataListener = events -> deliverDataItems(onDataItem, events);
        watch(Wearable.getDataClient(KonyApplication.getAppContext()).addListener(dataListener), errorCallback);
    }

    public final synchronized void removeDataItemListener() {
        if (dataListener != null) {
            Wearable.getDataClient(KonyApplication.getAppContext()).removeListener(dataListener);
            // Clearing the field makes a repeated remove do nothing.
            dataListener = null;
        }
    }

    public final synchronized void addMessageListener(final Function onMessage, Function errorCallback) {
        removeMessageListener();
        messageListener = event -> deliverMessage(onMessage, event);
        watch(Wearable.getMessageClient(KonyApplication.getAppContext()).addListener(messageListener),
                errorCallback);
    }

    public final synchronized void removeMessageListener() {
        if (messageListener != null) {
            Wearable.getMessageClient(KonyApplication.getAppContext()).removeListener(messageListener);
            messageListener = null;
        }
    }

    private static void watch(Task<Void> registration, final Function errorCallback) {
        registration.addOnFailureListener(e -> {
            KonyApplication.getKonyLoggerInstance().log(2, WearableModule.TAG, "Listener failed to add: " + e);
            if (errorCallback != null) {
                // A failure that is not an ApiException is reported with code 13, which
                // mapErrorCode passes through unchanged.
                int code = e instanceof ApiException ? ((ApiException) e).getStatusCode() : 13;
                errorCallback.execute(new Object[]{WearableSubscription.mapErrorCode(code)});
            }
        });
    }

    /** Calls the function with (path, data, source node id) of the message. */
    static void deliverMessage(Function function, MessageEvent event) {
        byte[] data = event.getData();
        // A message without data gives the script nil in the data slot rather than empty bytes.
        function.execute(new Object[]{event.getPath(), data == null ? null : new RawBytes(data, 0),
                event.getSourceNodeId()});
    }

    /** Calls the function with (path, values) of each changed data item. */
    static void deliverDataItems(Function function, DataEventBuffer events) {
        for (DataEvent event : events) {
            // Deletions and any other event types are skipped, so the function runs once for each
            // changed item only.
            if (event.getType() != DataEvent.TYPE_CHANGED) {
                continue;
            }
            DataMap map = DataMapItem.fromDataItem(event.getDataItem()).getDataMap();
            LuaTable values = new LuaTable(0, map.keySet().size());
            for (String key : map.keySet()) {
                Object value = map.get(key);
                if (value instanceof byte[]) {
                    value = new RawBytes(value, 0);
                } else if (value instanceof Asset) {
                    Asset asset = (Asset) value;
                    // An asset with inline data is wrapped as its bytes; otherwise its URI is
                    // wrapped instead.
                    value = new RawBytes(asset.getData() != null ? asset.getData() : asset.getUri(), 0);
                }
                values.setTable(key, value);
            }
            // The first argument is only the path part of the item's URI, without scheme or host.
            function.execute(new Object[]{event.getDataItem().getUri().getPath(), values});
        }
    }
}
