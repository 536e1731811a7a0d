/*
 * Bridges script calls, which pass LuaTable data and Function callbacks, to the Google Play
 * services Wearable API. It sends data items and messages to connected nodes, lists connected
 * nodes, watches capability changes, looks up a capability on a background thread and opens a Play
 * Store page on a remote device. Senders are kept in per-module vectors and capability listeners
 * in a hashtable keyed by capability, so they stay referenced while their asynchronous tasks run.
 * Results and status codes reach scripts as Messages posted to KonyMain's main handler, with the
 * Function as obj and values under "key0"/"key1" plus "hideProgress" and "keepVKBOpen" flags.
 * ApiException codes are converted with mapErrorCode and reported through notifyStatus.
 */
package com.solvavo.api.wearable;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.os.ParcelFileDescriptor;

import androidx.wear.remote.interactions.RemoteActivityHelper;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.android.gms.wearable.Asset;
import com.google.android.gms.wearable.CapabilityClient;
import com.google.android.gms.wearable.CapabilityInfo;
import com.google.android.gms.wearable.DataItem;
import com.google.android.gms.wearable.DataMap;
import com.google.android.gms.wearable.Node;
import com.google.android.gms.wearable.PutDataMapRequest;
import com.google.android.gms.wearable.PutDataRequest;
import com.google.android.gms.wearable.Wearable;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.MoreExecutors;
import com.solvavo.android.KonyApplication;
import com.solvavo.android.KonyMain;
import com.solvavo.android.WearableRegistry;
import com.solvavo.api.io.RawBytes;
import com.solvavo.api.util.CommonUtil;
import com.solvavo.vm.Function;
import com.solvavo.vm.LuaTable;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * This class provides APIs to system wearable.
 *
 */
public final class WearableModule {

    /**
     * The Constant TAG.
     */
    public static String TAG = "KonyWearable";

    /**
     * Instance
     */
    private static WearableModule instance;

    /**
     * The Constant MAX_PAYLOAD_SIZE.
     */
    private static int MAX_PAYLOAD_SIZE = 100 * 1024;

    /**
     * List of {@link DataItemSender}s.
     */
    private Vector<DataItemSender> dataItemSenders;

    /**
     * List of {@link MessageSender}s.
     */
    private Vector<MessageSender> messageSenders;

    /**
     * {@link CapabilityListener}s by capability.
     */
    private Hashtable<String, CapabilityListener> capabilityListeners;

    /**
     * Gets the single instance of WearableModule.
     *
     * @return single instance of WearableModule
     */
    public static WearableModule getInstance() {
        // The instance is created on the first call and reused after that, so the sender and
        // listener collections it holds are shared by every caller.
        if (instance == null) {
            instance = new WearableModule();
        }
        return instance;
    }

    /**
     * This method used to send data.
     *
     * @param path        the path
     * @param dataMap     the data map
     * @param callback    the callback
     * @param extraParams the extra params
     */
    public final void sendDataItem(String path, LuaTable dataMap, Function callback,
                                   LuaTable extraParams) {
        // The sender is kept in the list before the send starts. The list holds the sender until
        // its completion handler removes it.
        DataItemSender dataSender = new DataItemSender(path, dataMap,
                callback, extraParams);
        // The vector is created only on the first send, so dataItemSenders stays null until
        // sendDataItem has run once.
        if (null == dataItemSenders) {
            dataItemSenders = new Vector<DataItemSender>();
        }
        dataItemSenders.add(dataSender);
        // send() returns once the put request is started. Success or failure reaches the callback
        // later, from the request's completion listener.
        dataSender.send();
    }

    /*
     * This method is used to send message.
     */
    public final void sendMessage(String path, Object payload,
                                  Function callback, LuaTable extraParams) {
        // The sender is kept in the list before the send starts.
        MessageSender msgSender = new MessageSender(path, payload,
                callback, extraParams);
        // Created on the first send. MessageSender.finish removes senders from this vector, and
        // finish only runs from a sender that this method has already added.
        if (null == messageSenders) {
            messageSenders = new Vector<MessageSender>();
        }
        messageSenders.add(msgSender);
        msgSender.send();
    }

    /**
     * Turns a RawBytes into a byte array according to its content type. For type 1005 the content
     * is already a byte[] and is returned as is. For type 1004 the content is a Bitmap, which is
     * compressed to PNG. Any other type is read from its input stream. The result is null for null
     * input, for a null stream or after an IOException.
     */
    private static byte[] parseBytes(RawBytes bytes) {
        KonyApplication
                .getKonyLoggerInstance()
                .log(0, TAG,
                        "KonyDataItem:parseBytes() is called ");

        byte[] ret = null;

        // Null input returns before getContentType is called on it.
        if (null == bytes) {
            return null;
        }

        int type = bytes.getContentType();
        if (type == 1005) {
            ret = (byte[]) bytes.getContent();
        } else if (type == 1004) {
            Bitmap bmp = (Bitmap) bytes.getContent();
            ByteArrayOutputStream byteStream = new ByteArrayOutputStream();

            // PNG is lossless, so the quality argument of 100 has no effect on the output.
            bmp.compress(Bitmap.CompressFormat.PNG, 100, byteStream);
            ret = byteStream.toByteArray();

            CommonUtil.closeQuietly(byteStream);
        } else {
            InputStream is = null;
            ByteArrayOutputStream byteStream = null;
            BufferedInputStream bis = null;

            // All three streams are closed in the finally block whether reading succeeds or fails.
            // After an IOException, ret stays null and only the message is logged.
            try {
                is = bytes.getInputStream();
                if (null == is) {
                    return null;
                }

                bis = new BufferedInputStream(is);
                byteStream = new ByteArrayOutputStream();

                byte[] chunk = new byte[5120];
                int len = -1;

                // read returns -1 at the end of the stream. Each pass writes only the len bytes
                // actually read, so a final partial read of 300 bytes adds 300 bytes, not 5120.
                while ((len = is.read(chunk, 0, chunk.length)) != -1) {
                    byteStream.write(chunk, 0, len);
                }

                byteStream.flush();
                ret = byteStream.toByteArray();
            } catch (IOException e) {
                KonyApplication.getKonyLoggerInstance().log(
                        0, TAG, "" + e.getMessage());
            } finally {
                CommonUtil.closeQuietly(bis);
                CommonUtil.closeQuietly(is);
                CommonUtil.closeQuietly(byteStream);
            }
        }

        return ret;
    }

    /**
     * Blocks on Tasks.await until the node list arrives, so this must not run on the main thread,
     * where Tasks.await throws. Returns a one-element array: a LuaTable of node tables when nodes
     * are connected, or an empty Vector otherwise.
     */
    public static Object[] getConnectedNodes() {
        KonyApplication
                .getKonyLoggerInstance()
                .log(0, TAG,
                        "getConnectedNodes is called ");
        Task<List<Node>> nodeListTask = Wearable.getNodeClient(
                KonyApplication.getAppContext()).getConnectedNodes();
        Object requiredNodes = null;
        LuaTable connectedDevices = null;
        try {
            List<Node> nodes = Tasks.await(nodeListTask);

            // With zero nodes, connectedDevices stays null, so the empty-Vector branch below is
            // taken, exactly as on failure.
            if (nodes.size() > 0) {
                connectedDevices = new LuaTable(nodes.size(), 0);

                for (Node node : nodes) {
                    // Each node becomes a table sized for three hash entries: displayName, nodeId
                    // and isNearby.
                    LuaTable deviceProperties = new LuaTable(0, 3);
                    deviceProperties.setTable("displayName",
                            node.getDisplayName());
                    deviceProperties.setTable("nodeId", node.getId());
                    deviceProperties.setTable("isNearby", node.isNearby());
                    connectedDevices.add(deviceProperties);
                }
            }
        } catch (Exception e) {
            // Any exception from await, including interruption or task failure, is logged and
            // treated as "no nodes", so callers see the same result for a failure and for an empty
            // list.
            KonyApplication.getKonyLoggerInstance().log(
                    0, TAG,
                    "ConnectedNodes exception:" + e.getMessage());
            connectedDevices = null;
        }

        // Two connected nodes give {LuaTable with two entries}. No nodes, or an error, give {empty
        // Vector}.
        if (connectedDevices != null) {
            requiredNodes = new Object[]{connectedDevices};
        } else {
            requiredNodes = new Object[]{new Vector<LuaTable>(0)};
        }

        return (Object[]) requiredNodes;
    }

    /**
     * This method to add listener
     *
     * @param capability     the capability
     * @param callback       the callback
     * @param statusCallback the status callback
     */
    public final void addCapabilityListener(String capability, Function callback,
                                            Function statusCallback) {
        // The listener registers before it is stored. A second call with the same capability
        // first removes the listener stored for it.
        removeCapabilityListener(capability);
        CapabilityListener capListener = new CapabilityListener(capability,
                callback, statusCallback);
        // register() only starts an asynchronous add. The listener is stored right away, without
        // waiting for that add to succeed, so a later removeCapabilityListener can still find and
        // unregister it.
        capListener.register();
        if (null == capabilityListeners) {
            capabilityListeners = new Hashtable<String, CapabilityListener>();
        }
        capabilityListeners.put(capability, capListener);
    }

    /**
     * This method to remove listener.
     *
     * @param capability the capability
     */
    public final void removeCapabilityListener(String capability) {
        // Does nothing if no listener was ever added, or if none is stored for this capability.
        if (null != capabilityListeners) {
            CapabilityListener capListener = capabilityListeners
                    .remove(capability);
            if (null != capListener) {
                capListener.unregister();
            }
        }
    }

    /**
     * This method used to get the capability.
     *
     * @param capability the capability
     * @param callback   the callback
     */
    public final void getCapability(String capability, final Function callback) {
        KonyApplication.getKonyLoggerInstance().log(
                0, TAG,
                "getCapabilityAsync is called ");
        // The holder starts with a null value. It travels inside the task together with the
        // callback, and the task passes itself to CapabilityResultListener when the lookup
        // completes.
        final ResultHolder<CapabilityInfo> holder = new ResultHolder<CapabilityInfo>(
                null);
        // A new thread is started for each call. Its run() only issues the asynchronous
        // getCapability request with filter value 0 and returns, so the thread ends before the
        // result arrives.
        Thread taskThread = new Thread(new CapabilityLookupTask(
                this, capability, holder, callback));
        taskThread.start();
    }


    /**
     * Open system Android Wearable app(s) in play store on a remote device.
     * Status of whether the request succeeded is provided to the optional
     * callback.
     *
     * @param appId    The unique ID of the app to open in Play Store
     * @param nodeId   The Wear device to perform the action on
     * @param callback The Kony callback function
     */
    public final void openAppInPlayStore(String appId, String nodeId,
                                         final Function callback) {


        KonyApplication
                .getKonyLoggerInstance()
                .log(0, TAG,
                        "openAppInPlayStoreOnRemoteDevice is called");

        Uri uri = Uri.parse("market://details?id=" + appId);
        Intent intent = new Intent(Intent.ACTION_VIEW)
                .addCategory(Intent.CATEGORY_BROWSABLE).setData(uri);
        // Each call creates a new single-thread executor for the helper, shut down once the request is done.
        ExecutorService helperExecutor = Executors.newSingleThreadExecutor();
        // The helper runs its work on the dedicated executor created just above.
        RemoteActivityHelper remoteHelper = new RemoteActivityHelper(
                KonyApplication.getAppContext(), helperExecutor);
        // The future targets the node given by nodeId and completes when the remote start request
        // finishes or fails.
        ListenableFuture<Void> remoteFuture = remoteHelper.startRemoteActivity(intent, nodeId);
        // This listener is registered with a direct executor, so shutdown runs on whichever thread
        // completes the future. shutdown lets the executor's single thread end once it is idle.
        remoteFuture.addListener(helperExecutor::shutdown, MoreExecutors.directExecutor());
        // From API 24, CompletableFuture is available and the future is adapted to it. Older
        // devices listen on the ListenableFuture directly. Both paths post status 0 on success and
        // status 14 on failure.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            toCompletableFuture(remoteFuture).thenAccept(v -> {
                notifyOpenAppSuccess(callback);
            }).exceptionally(throwable -> {
                notifyOpenAppFailure(callback);
                return null;
            });
        } else {
            remoteFuture.addListener(() -> {
                try {
                    // get() cannot block here because the listener runs only after the future is
                    // done. It throws when the request failed or was cancelled, which selects the
                    // failure branch.
                    remoteFuture.get();
                    notifyOpenAppSuccess(callback);
                } catch (Exception ex) {
                    notifyOpenAppFailure(callback);
                }
            }, MoreExecutors.directExecutor());
        }


    }

    /**
     * Raise callback for app listing status
     *
     * @param statusCallback the callback
     * @param statusCode     the status code
     */
    private static void raiseStatusCallback(Function statusCallback,
                                            int statusCode) {
        // A null callback posts nothing. Otherwise the status code goes under "key0" of a message
        // with what 1, and the message is handed to the main handler instead of calling the
        // Function on the current thread.
        KonyApplication
                .getKonyLoggerInstance()
                .log(0, TAG,
                        "raiseStatusCallbackForOpenAppListingApi is called");
        if (null != statusCallback) {
            // Message.obtain takes a message from the global pool instead of allocating a new one.
            Message msg = Message.obtain();
            msg.what = 1;
            msg.obj = statusCallback;
            Bundle b = new Bundle(3);
            b.putSerializable("key0", statusCode);
            b.putSerializable("hideProgress", true);
            b.putSerializable("keepVKBOpen", true);
            msg.setData(b);
            KonyMain.getMainHandler().sendMessage(msg);
        }
    }

    /**
     * Returns null below API 24. Callers must check the version first, as openAppInPlayStore does
     * before calling this.
     */
    private static <T> CompletableFuture<T> toCompletableFuture(ListenableFuture<T> listenableFuture) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            CompletableFuture<T> completable = new CompletableFuture<>();

            // A future that is already done is completed synchronously on the calling thread.
            // Otherwise completion happens on the thread that completes the future.
            if (!listenableFuture.isDone()) {
                listenableFuture.addListener(() -> {
                    try {
                        // get() returns at once because this listener fires only after the future
                        // is done. A failed or cancelled future throws, which completes the
                        // CompletableFuture exceptionally, so the exceptionally handler in
                        // openAppInPlayStore runs.
                        T result = listenableFuture.get();
                        completable.complete(result);
                    } catch (Exception ex) {
                        completable.completeExceptionally((ex));
                    }
                }, MoreExecutors.directExecutor());
            } else {
                try {
                    T result = listenableFuture.get();
                    completable.complete(result);
                } catch (Exception ex) {
                    completable.completeExceptionally(ex);

                }
            }
            return completable;
        }
        // openAppInPlayStore never reaches this return, because it calls this method only on API
        // 24 and later.
        return null;
    }

    private void notifyOpenAppSuccess(Function callback) {
        KonyApplication
                .getKonyLoggerInstance()
                .log(0, TAG,
                        "Successfully opened Play Store on remote device."
                                + callback);

        // raiseStatusCallback checks for null as well, so either check is enough to keep a null
        // callback from posting anything.
        if (null != callback) {
            raiseStatusCallback(callback, 0);
        }
    }

    private void notifyOpenAppFailure(Function callback) {

        KonyApplication
                .getKonyLoggerInstance()
                .log(0, TAG,
                        "Failed to open Play Store on remote device: "
                                + callback);

        if (null != callback) {
            // Status 14 is reported for every failure cause. The exception itself is neither
            // logged nor passed on.
            raiseStatusCallback(callback, 14);
        }
    }

    /**
     * Generic interface for a status callback.
     */
    public interface StatusCallback {
        /**
         * On status.
         *
         * @param statusCode the status code
         */
        void onStatus(int statusCode);
    }

    /**
     * Holds a value handed to the capability lookup task.
     *
     * @param <T> the generic type
     */
    public final class ResultHolder<T> {

        /**
         * The value.
         */
        public T value;

        /**
         * Instantiates a new result holder.
         *
         * @param value the value
         */
        public ResultHolder(T value) {
            this.value = value;
        }

    }

    /**
     * The Class CapabilityListener. This class is used to register for the
     * capability broadcasts.
     */
    public final class CapabilityListener extends WearableSubscription implements
            CapabilityClient.OnCapabilityChangedListener {

        /**
         * The capability.
         */
        private String capability;

        /**
         * The dialog shown.
         */
        private boolean dialogShown = false;

        /**
         * The callback.
         */
        private Function callback;

        /**
         * Instantiates a new CapabilityListener.
         *
         * @param capability    the capability
         * @param callback      the callback
         * @param statusHandler the status handler
         */
        CapabilityListener(String capability, Function callback,
                           Function statusHandler) {
            // The status handler is passed to the superclass. The callback is kept here for
            // capability-change notifications only.
            super(statusHandler);
            this.capability = capability;
            this.callback = callback;
        }

        @Override
        public final void onCapabilityChanged(CapabilityInfo capabilityInfo) {
            // Builds the node list the same way getConnectedNodes does. A non-empty set gives a
            // LuaTable of node tables, and an empty set gives an empty Vector, so "key1" can hold
            // either type.
            Object betterNodes;
            Set<Node> capableNodes = capabilityInfo.getNodes();
            if (capableNodes.size() > 0) {
                betterNodes = new LuaTable(capableNodes.size(), 0);
                for (Node node : capableNodes) {
                    LuaTable deviceProperties = new LuaTable(0, 3);
                    deviceProperties.setTable("displayName",
                            node.getDisplayName());
                    deviceProperties.setTable("nodeId", node.getId());
                    deviceProperties.setTable("isNearby", node.isNearby());
                    ((LuaTable) betterNodes)
                            .add(deviceProperties);
                }
            } else {
                betterNodes = new Vector<LuaTable>(0);
            }
            // The name is taken from the incoming CapabilityInfo, not from the capability field
            // stored on this listener.
            String capabilityName = capabilityInfo.getName();
            // With a null callback, the node table is still built but then discarded.
            if (null != callback) {
                Message msg = Message.obtain();
                msg.what = 1;
                msg.obj = callback;
                // The Bundle is sized for its four entries: the name, the nodes and the two flags.
                Bundle b = new Bundle(4);
                b.putSerializable("key0", capabilityName);
                b.putSerializable("key1", (Serializable) betterNodes);
                b.putSerializable("hideProgress", true);
                b.putSerializable("keepVKBOpen", true);

                msg.setData(b);
                KonyMain.getMainHandler().sendMessage(msg);
            }
        }

        /**
         * This method to register the added capability changed listener.
         */
        public final void register() {
            // A failure can arrive in two ways: from the returned task's failure listener, or as
            // an exception thrown while the request is made. Both go to handleConnectionFailure.
            try {
                Task<Void> listener = Wearable.getCapabilityClient(
                        KonyApplication.getAppContext()).addListener(
                        this, capability);
                listener.addOnSuccessListener(new OnSuccessListener<Void>() {
                    @Override
                    public void onSuccess(Void aVoid) {

                        // Added registry listener in order to re-add this
                        // listener on next successful connection.
                        WearableRegistry.addListener(
                                CapabilityListener.this);
                        KonyApplication.getKonyLoggerInstance().log(
                                0, TAG,
                                "Listener added successfully");

                    }
                }).addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        handleConnectionFailure(e);
                        KonyApplication.getKonyLoggerInstance().log(
                                0, TAG,
                                "Listener failed to add");

                    }
                });
            } catch (Exception e) {
                handleConnectionFailure(e);
                KonyApplication.getKonyLoggerInstance().log(
                        0, TAG,
                        "Listener failed to add");
            }
        }

        /**
         * This method to un-register the added capability changed listener.
         */
        public final void unregister() {
            // The Boolean result and any failure are only logged, so callers of unregister get no
            // feedback, and the listener is not removed from WearableRegistry here.
            Task<Boolean> listener = Wearable.getCapabilityClient(
                    KonyApplication.getAppContext()).removeListener(
                    this, capability);

            listener.addOnSuccessListener(new OnSuccessListener<Boolean>() {
                @Override
                public void onSuccess(Boolean aVoid) {
                    KonyApplication.getKonyLoggerInstance().log(
                            0, TAG,
                            "Listener removed successfully");

                }
            }).addOnFailureListener(new OnFailureListener() {
                @Override
                public void onFailure(Exception e) {
                    KonyApplication.getKonyLoggerInstance().log(
                            0, TAG,
                            "Listener failed to remove");

                }
            });
        }

        /*
         * This method use to attempt resolution of connection failure.
         */
        private void handleConnectionFailure(Exception e) {
            // An ApiException supplies its own status code. Any other exception falls back to the
            // INTERNAL_ERROR code read from a freshly built ConnectionResult.
            ConnectionResult defaultConnectionResult = new ConnectionResult(ConnectionResult.INTERNAL_ERROR, null, null);
            final int errorCode = e instanceof ApiException ? ((ApiException) e).getStatusCode()
                    : defaultConnectionResult.getErrorCode();

            // The internal code is what gets reported through the status handler. The raw
            // errorCode is still used for the availability check and the dialog.
            final int internalErrorCode = mapErrorCode(errorCode);

            KonyMain activity = KonyMain.getActivityContext();
            // The listener gives up without a dialog when there is no activity, appState is not 1,
            // the error is not user-resolvable, or this listener has already shown a dialog. In
            // that case it reports the status and unregisters.
            if (null == activity || KonyMain.appState != 1 || !GoogleApiAvailability.getInstance().isUserResolvableError(errorCode)
                    || dialogShown) {
                KonyApplication.getKonyLoggerInstance().log(2, TAG,
                        "Connection to Google API client has failed");
                notifyStatus(internalErrorCode);
                unregister();
                return;
            }
            // The listener stays in the registry while the dialog is open. Cancelling the dialog
            // removes it from the registry again.
            WearableRegistry.addListener(this);

            // Cancelling reports the same status as the no-dialog path and unregisters, so the
            // script learns the failure was not resolved.
            DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    WearableRegistry.removeListener(CapabilityListener.this);
                    notifyStatus(internalErrorCode);
                    unregister();
                }
            };

            // Prompt the user for resolution.
            GoogleApiAvailability.getInstance().getErrorDialog(
                    activity, errorCode, 999,
                    cancelListener).show();
            // Set after show(), and nothing in this class resets it, so at most one resolution
            // dialog is ever shown per listener.
            dialogShown = true;
        }
    }

    /**
     * The Class MessageSender. Sends a message to one or all connected nodes.
     */
    final class MessageSender extends WearableSubscription {

        /** The path. */
        private String path;

        /** The payload. */
        private Object payload;

        /** The extra params. */
        private LuaTable extraParams;

        /** The node id. */
        private String nodeId;

        /**
         * Instantiates a new message sender.
         *
         * @param path        the path
         * @param payload     the payload
         * @param callback    the callback
         * @param extraParams the extra params
         */
        MessageSender(String path, Object payload, Function callback,
                      LuaTable extraParams) {
            // The callback goes to the superclass and receives the notifyStatus codes for this
            // send.
            super(callback);
            this.path = path;
            this.payload = payload;
            this.extraParams = extraParams;
        }

        /**
         * A String payload is encoded with the platform default charset. A RawBytes payload is
         * converted by parseBytes and rejected with status 11 if it exceeds MAX_PAYLOAD_SIZE (100
         * × 1024 = 102400 bytes). For example, 150000 bytes is over the limit, so the sender is
         * removed and nothing is sent. Any other payload type is sent as a null byte array.
         */
        public final void send() {
            KonyApplication
                    .getKonyLoggerInstance()
                    .log(0, TAG,
                            "KonyMessageItem:sendMessageItem() called");
            byte[] payloadBytes = null;
            if (null != payload) {
                if (payload instanceof String) {
                    payloadBytes = ((String) payload).getBytes();
                } else if (payload instanceof RawBytes) {
                    payloadBytes = parseBytes((RawBytes) payload);
                    // Only RawBytes payloads are size-checked. String payloads go out at any
                    // length.
                    if ((null != payloadBytes)
                            && (payloadBytes.length > MAX_PAYLOAD_SIZE)) {
                        notifyStatus(11);
                        finish();
                        return;
                    }
                }
            }

            // A nodeId taken from extraParams and converted by CommonUtil.convertToType sends to
            // that one node only. Without one, the message goes to every connected node.
            if (null != extraParams) {
                Object param = CommonUtil.convertToType(
                        extraParams.getTable("nodeId"), 2);
                if (null != param) {
                    nodeId = (String) param;
                }
            }

            try {
                // With a nodeId, sendTo runs synchronously. Otherwise the node list is fetched
                // asynchronously, and sending happens in its completion listener.
                if (null != nodeId) {
                    sendTo(nodeId, path, payloadBytes);
                } else {
                    final byte[] data = payloadBytes;
                    Wearable.getNodeClient(
                            KonyApplication.getAppContext()).getConnectedNodes()
                            .addOnCompleteListener(new OnCompleteListener<List<Node>>() {
                                @Override
                                public void onComplete(Task<List<Node>> task) {
                                    // On success, sendTo runs once per node and the return skips
                                    // the failure path. An empty node list sends nothing and
                                    // reports no status.
                                    if (task.isSuccessful()) {
                                        List<Node> nodes = task.getResult();
                                        for (Node node : nodes) {
                                            sendTo(node.getId(), path, data);
                                        }
                                        return;
                                    }
                                    // Only an ApiException produces a status report. Any other
                                    // failure just removes the sender without notifying.
                                    Exception e = task.getException();
                                    if (e instanceof ApiException) {
                                        int statusCode = ((ApiException) e).getStatusCode();
                                        KonyApplication.getKonyLoggerInstance().log(
                                                2, TAG,
                                                "ERROR: failed to sendMessage, status code: " + statusCode);
                                        notifyStatus(mapErrorCode(statusCode));
                                    }
                                    finish();
                                }
                            });
                }
            } catch (Exception e) {
                // Catches exceptions thrown while the request is being made. As elsewhere, only an
                // ApiException yields a status code.
                if (e instanceof ApiException) {
                    int statusCode = ((ApiException) e).getStatusCode();

                    KonyApplication.getKonyLoggerInstance().log(
                            2, TAG,
                            "ERROR: failed to sendMessage, status code: "
                                    + statusCode);
                    notifyStatus(mapErrorCode(statusCode));
                }
            }
        }

        /**
         * This method sends message to specified node.
         *
         * @param nodeId the node id
         * @param path   the path
         * @param data   the data
         */
        private void sendTo(String nodeId, String path, byte[] data) {
            // The result goes to a MessageResultListener created with this sender. finish runs as
            // soon as the request is issued, not when it completes, so while the result is pending
            // the sender is referenced only by that listener.
            try {
                Wearable.getMessageClient(
                        KonyApplication.getAppContext()).sendMessage(
                        nodeId, path, data).addOnCompleteListener(new MessageResultListener(this));
                finish();
            } catch (Exception e) {
                if (e instanceof ApiException) {
                    int statusCode = ((ApiException) e).getStatusCode();
                    KonyApplication.getKonyLoggerInstance().log(
                            2, TAG,
                            "ERROR: failed to sendMessage, status code: "
                                    + statusCode);
                    notifyStatus(mapErrorCode(statusCode));
                }
            }

        }

        /**
         * Removes from the list.
         */
        private void finish() {
            // Vector.remove is synchronized and returns false when the element is absent, so the
            // repeated calls made when sending to several nodes do no harm.
            messageSenders.remove(this);
        }

    }

    /**
     * The Class DataItemSender.
     */
    private final class DataItemSender extends WearableSubscription {

        /**
         * The path.
         */
        private String path;

        /**
         * The data map.
         */
        private LuaTable dataMap;

        /**
         * The extra params.
         */
        private LuaTable extraParams;

        /**
         * Instantiates a new DataItemSender.
         *
         * @param path        the path
         * @param dataMap     the data map
         * @param callback    the callback
         * @param extraParams the extra params
         */
        DataItemSender(String path, LuaTable dataMap, Function callback,
                       LuaTable extraParams) {
            // The callback goes to the superclass and receives the status codes for this put.
            super(callback);
            this.path = path;
            this.dataMap = dataMap;
            this.extraParams = extraParams;
        }

        /**
         * This method sends the data Item.
         */
        public final void send() {
            KonyApplication.getKonyLoggerInstance().log(
                    0, TAG,
                    "KonyDataItem: sendDataItem() is called ");
            // The request is created for the given path. Entries are written into its DataMap
            // before the request is built from it.
            PutDataMapRequest putDataMapRequest = PutDataMapRequest.create(path);
            DataMap map = putDataMapRequest.getDataMap();
            if (null != dataMap) {
                Hashtable hastable = dataMap.map;
                Set<Object> keys = hastable.keySet();
                Iterator<Object> i = keys.iterator();
                while (i.hasNext()) {
                    String key = (String) i.next();
                    Object value = hastable.get(key);
                    // The order of type tests matters. Doubles are checked first. Next, any value
                    // that CommonUtil.toBoolean converts to non-null is stored as a boolean, even
                    // a String. Then come Strings and RawBytes. Values of other types are left
                    // out.
                    if (value instanceof Double) {
                        map.putDouble(key, (Double) value);
                    } else {
                        Object obj = CommonUtil.toBoolean(value);
                        if (null != obj) {
                            map.putBoolean(key, (Boolean) obj);
                        } else if (value instanceof String) {
                            map.putString(key, (String) value);
                        } else if (value instanceof RawBytes) {
                            // toPayload can return null, for example when a file cannot be opened.
                            // In that case this key is left out of the map.
                            Object payload = toPayload((RawBytes) value);
                            if (payload instanceof Asset) {
                                map.putAsset(key, (Asset) payload);
                            } else if (payload instanceof byte[]) {
                                map.putByteArray(key, (byte[]) payload);
                            }
                        }
                    }
                }
            }

            // The request is built only after all entries are in the DataMap, so it carries the
            // full map.
            PutDataRequest request = putDataMapRequest.asPutDataRequest();
            // Only an isUrgent value that converts to true marks the request urgent. A false,
            // missing or unconvertible value keeps the default.
            if (null != extraParams) {
                Object obj = CommonUtil.toBoolean(extraParams
                        .getTable("isUrgent"));
                if (null != obj) {
                    boolean isUrgent = (Boolean) obj;
                    if (isUrgent) {
                        request.setUrgent();
                    }
                }
            }

            try {
                Wearable.getDataClient(KonyApplication.getAppContext())
                        .putDataItem(request).addOnCompleteListener(new OnCompleteListener<DataItem>() {
                    @Override
                    public void onComplete(Task<DataItem> task) {
                        // Success reports 0. A failure reports a mapped code only for an
                        // ApiException. Either way, the sender is then removed from
                        // dataItemSenders.
                        if (task.isSuccessful()) {
                            notifyStatus(0);
                        } else {
                            Exception e = task.getException();
                            if (e instanceof ApiException) {
                                int statusCode = ((ApiException) e)
                                        .getStatusCode();

                                KonyApplication.getKonyLoggerInstance().log(
                                        2,
                                        TAG,
                                        "KonyDataItem : failed to putDataItem, status code: "
                                                + statusCode);
                                notifyStatus(mapErrorCode(statusCode));
                            }
                        }
                        dataItemSenders.remove(DataItemSender.this);
                    }
                });
            } catch (Exception e) {
                // Handles exceptions thrown while issuing the put. In this path the completion
                // listener is never attached.
                if (e instanceof ApiException) {
                    int statusCode = ((ApiException) e).getStatusCode();

                    KonyApplication.getKonyLoggerInstance().log(
                            2, TAG,
                            "ERROR: failed to sendMessage, status code: "
                                    + statusCode);
                    notifyStatus(mapErrorCode(statusCode));
                }
            }

        }

        /**
         * Content types 1002 and 1000 hold a File, which is opened read-only and wrapped as an
         * Asset. Type 1003 holds a path string, parsed as a Uri Asset. Every other type is read
         * through parseBytes: arrays over 102400 bytes become an Asset, and smaller ones stay
         * inline. For example, 50000 bytes gives a byte[], while 200000 bytes gives an Asset.
         */
        private Object toPayload(RawBytes rawBytes) {
            int contentType = rawBytes.getContentType();
            Object ret = null;
            if (contentType == 1002 || contentType == 1000) {
                File f = (File) rawBytes.getSource();
                ParcelFileDescriptor pfd;
                try {
                    pfd = ParcelFileDescriptor.open(f,
                            ParcelFileDescriptor.MODE_READ_ONLY);
                    ret = Asset.createFromFd(pfd);
                } catch (FileNotFoundException e) {
                    KonyApplication.getKonyLoggerInstance().log(
                            0, TAG, e.getMessage());
                    ret = null;
                }
            } else if (contentType == 1003) {
                String path = (String) rawBytes.getSource();
                ret = Asset.createFromUri(Uri.parse(path));
            } else {
                byte[] payloadBytes = parseBytes(rawBytes);
                // A null result from parseBytes is returned as null, and send then writes nothing
                // for the key.
                if ((null != payloadBytes)
                        && (payloadBytes.length > MAX_PAYLOAD_SIZE)) {
                    ret = Asset.createFromBytes(payloadBytes);
                } else {
                    ret = payloadBytes;
                }
            }
            return ret;
        }
    }
}
