package com.google.android.gms.wearable;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Stand-in for play-services-wearable's MessageClient (see Wearable). A message to a node that is not connected
 * fails with status 4000 (target node not connected); a connected peer sends it back to this node.
 */
public class MessageClient {
    private static final AtomicInteger requestIds = new AtomicInteger();

    public interface OnMessageReceivedListener {
        void onMessageReceived(MessageEvent messageEvent);
    }

    public Task<Integer> sendMessage(String nodeId, String path, byte[] data) {
        if (Wearable.peer(nodeId) == null) {
            return Tasks.forException(new ApiException(new Status(4000)));
        }
        Wearable.deliver(new MessageEvent(nodeId, path, data));
        return Tasks.forResult(requestIds.incrementAndGet());
    }

    public Task<Void> addListener(OnMessageReceivedListener listener) {
        Wearable.messageListeners.add(listener);
        return Tasks.forResult(null);
    }

    public Task<Boolean> removeListener(OnMessageReceivedListener listener) {
        return Tasks.forResult(Wearable.messageListeners.remove(listener));
    }
}
