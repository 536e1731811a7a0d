package androidx.wear.remote.interactions;

import android.content.Context;
import android.content.Intent;

import com.google.android.gms.wearable.Wearable;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;

import java.util.concurrent.Executor;

/**
 * Stand-in for androidx.wear's RemoteActivityHelper (wear-remote-interactions, not served on Maven Central): starts
 * an activity on a peer node of the wearable stand-in (see Wearable); fails when the node is not connected.
 */
public class RemoteActivityHelper {

    public RemoteActivityHelper(Context context, Executor executor) {
    }

    public ListenableFuture<Void> startRemoteActivity(Intent intent, String nodeId) {
        Wearable.Peer peer = Wearable.peer(nodeId);
        if (peer == null) {
            return Futures.immediateFailedFuture(new IllegalStateException("Node " + nodeId + " is not connected"));
        }
        peer.startedActivities.add(intent);
        return Futures.immediateVoidFuture();
    }
}
