package com.solvavo.api.wearable;

import com.google.android.gms.wearable.DataEventBuffer;
import com.google.android.gms.wearable.MessageEvent;
import com.google.android.gms.wearable.WearableListenerService;
import com.solvavo.vm.Function;

/**
 * The manifest's wearable listener service: hands each received message and changed data item to the script
 * listener set for it, in the form WearableForegroundListeners uses.
 */
public class KonyWearableListenerService extends WearableListenerService {

    private static volatile Function dataItemListener;

    private static volatile Function messageListener;

    /** Sets the script listener of data items; null clears it. */
    public static void setDataItemListener(Function listener) {
        dataItemListener = listener;
    }

    /** Sets the script listener of messages; null clears it. */
    public static void setMessageListener(Function listener) {
        messageListener = listener;
    }

    @Override
    public void onMessageReceived(MessageEvent messageEvent) {
        Function listener = messageListener;
        if (listener != null) {
            WearableForegroundListeners.deliverMessage(listener, messageEvent);
        }
    }

    @Override
    public void onDataChanged(DataEventBuffer dataEvents) {
        Function listener = dataItemListener;
        if (listener != null) {
            WearableForegroundListeners.deliverDataItems(listener, dataEvents);
        }
    }
}
