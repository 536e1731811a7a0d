package com.google.android.gms.wearable;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for Google Play services wearable (play-services-wearable, not served on Maven Central): the data layer
 * of this device with in-process peer nodes. One peer, "watch-1", is connected from the start; a peer echoes each
 * message back to its sender, and data items are shared by all nodes, so each put reaches the data listeners.
 * Listeners are called on the main thread; the manifest's WearableListenerService gets each event too.
 */
public class Wearable {
    static final String LOCAL_NODE = "local";
    static final List<Peer> peers = new CopyOnWriteArrayList<>();
    static final List<MessageClient.OnMessageReceivedListener> messageListeners = new CopyOnWriteArrayList<>();
    static final List<DataClient.OnDataChangedListener> dataListeners = new CopyOnWriteArrayList<>();
    static final Map<CapabilityClient.OnCapabilityChangedListener, String> capabilityListeners =
            new ConcurrentHashMap<>();
    private static Context context;

    static {
        connect("watch-1", "Wear peer");
    }

    /** A peer node: its capabilities and the activities started on it. */
    public static final class Peer implements Node {
        private final String id;
        private final String name;
        final Set<String> capabilities;
        public final List<Intent> startedActivities = new CopyOnWriteArrayList<>();

        Peer(String id, String name, Set<String> capabilities) {
            this.id = id;
            this.name = name;
            this.capabilities = capabilities;
        }

        @Override
        public String getDisplayName() {
            return name;
        }

        @Override
        public String getId() {
            return id;
        }

        @Override
        public boolean isNearby() {
            return true;
        }
    }

    public static NodeClient getNodeClient(Context context) {
        Wearable.context = context.getApplicationContext();
        return new NodeClient();
    }

    public static MessageClient getMessageClient(Context context) {
        Wearable.context = context.getApplicationContext();
        return new MessageClient();
    }

    public static DataClient getDataClient(Context context) {
        Wearable.context = context.getApplicationContext();
        return new DataClient();
    }

    public static CapabilityClient getCapabilityClient(Context context) {
        Wearable.context = context.getApplicationContext();
        return new CapabilityClient();
    }

    /** Connects a peer node with the given capabilities; the capability listeners hear of it. */
    public static Peer connect(String id, String name, String... capabilities) {
        Peer peer = new Peer(id, name, new HashSet<>(Arrays.asList(capabilities)));
        peers.add(peer);
        capabilitiesChanged(peer.capabilities);
        return peer;
    }

    /** Disconnects the peer node of that id. */
    public static void disconnect(String id) {
        Peer peer = peer(id);
        if (peer != null) {
            peers.remove(peer);
            capabilitiesChanged(peer.capabilities);
        }
    }

    public static Peer peer(String id) {
        for (Peer peer : peers) {
            if (peer.getId().equals(id)) {
                return peer;
            }
        }
        return null;
    }

    static CapabilityInfo capability(String name) {
        Set<Node> nodes = new HashSet<>();
        for (Peer peer : peers) {
            if (peer.capabilities.contains(name)) {
                nodes.add(peer);
            }
        }
        return new CapabilityInfo(name, nodes);
    }

    private static void capabilitiesChanged(Set<String> names) {
        for (Map.Entry<CapabilityClient.OnCapabilityChangedListener, String> e : capabilityListeners.entrySet()) {
            if (names.contains(e.getValue())) {
                CapabilityInfo info = capability(e.getValue());
                onMain(() -> e.getKey().onCapabilityChanged(info));
            }
        }
    }

    /** A message from a peer reaches the message listeners and the listener service. */
    static void deliver(MessageEvent event) {
        onMain(() -> {
            for (MessageClient.OnMessageReceivedListener l : messageListeners) {
                l.onMessageReceived(event);
            }
            for (WearableListenerService s : services("com.google.android.gms.wearable.MESSAGE_RECEIVED",
                    event.getSourceNodeId(), event.getPath())) {
                s.onMessageReceived(event);
            }
        });
    }

    /** A changed data item reaches the data listeners and the listener service. */
    static void deliver(DataItem item) {
        DataEventBuffer events = new DataEventBuffer(new DataEvent(item));
        onMain(() -> {
            for (DataClient.OnDataChangedListener l : dataListeners) {
                l.onDataChanged(events);
            }
            for (WearableListenerService s : services("com.google.android.gms.wearable.DATA_CHANGED",
                    LOCAL_NODE, item.getUri().getPath())) {
                s.onDataChanged(events);
            }
        });
    }

    private static List<WearableListenerService> services(String action, String node, String path) {
        List<WearableListenerService> services = new ArrayList<>();
        Intent intent = new Intent(action, Uri.parse("wear://" + node + path)).setPackage(context.getPackageName());
        for (ResolveInfo info : context.getPackageManager().queryIntentServices(intent, 0)) {
            try {
                services.add((WearableListenerService) Class.forName(info.serviceInfo.name)
                        .getDeclaredConstructor().newInstance());
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
        return services;
    }

    private static void onMain(Runnable task) {
        new Handler(Looper.getMainLooper()).post(task);
    }
}
