/*
 * Builds JSON events from script calls and sends them in batches to the collector URL taken from
 * an ApmSetup. addEvent stamps each event with the current time and with the session, user and
 * flow tag fields, then queues it. It calls flush once the queue reaches batchSize, or on every
 * event in instant mode. flush packages the queue with the app key and client parameters, empties
 * it, and posts on a worker thread, so the network call does not run under the lock. toJson
 * converts script tables and maps into the org.json shapes used by both.
 */
package com.solvavo.apm;

import com.solvavo.android.KonyApplication;
import com.solvavo.android.KonyMain;
import com.solvavo.js.api.KonyJSObject;
import com.solvavo.vm.LuaNil;
import com.solvavo.vm.LuaTable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Collects a script's events and metrics and posts them as JSON to the APM metrics collector:
 * in "Buffer" mode once batchSize events wait (or on flushEvents), in "Instant" mode one by one.
 */
public final class ApmMetricsService extends KonyJSObject {
    private static final String TAG = "ApmMetricsService";
    private static final Set<String> EVENT_TYPES = new HashSet<>(Arrays.asList("FormEntry", "FormExit", "Touch",
            "Gesture", "Orientation", "ServiceRequest", "ServiceResponse", "Error", "Exception", "Crash", "Custom"));

    private final ApmSetup apm;
    private final List<JSONObject> buffer = new ArrayList<>();
    String sessionId;
    String userId;
    String flowTag;
    LuaTable eventTracking;
    boolean instant;
    int batchSize = 50;
    int bufferLimit = 1000;

    /** args[0] is the APM set-up; it must name a metrics collector. */
    public ApmMetricsService(Object[] args) {
        // A set-up without a metrics URL is rejected here, so later flushes can assume one.
        if (args.length == 0 || !(args[0] instanceof ApmSetup) || ((ApmSetup) args[0]).metricsUrl == null) {
            throw new IllegalStateException("APM is not set up with a metrics URL; call initWithServiceDoc first");
        }
        apm = (ApmSetup) args[0];
    }

    public final void setJSObject(long handle) {
        this.nativeHandle = handle;
    }

    /**
     * Membership is case-sensitive, so "formentry" is not accepted.
     */
    public static boolean isValidEventType(String type) {
        return EVENT_TYPES.contains(type);
    }

    /** Records an event of the type with its data; it is sent as the reporting mode says. */
    final synchronized void addEvent(String type, Object data) {
        JSONObject event = new JSONObject();
        try {
            event.put("type", type).put("ts", System.currentTimeMillis()).put("sessionId", sessionId)
                    .put("userId", userId).put("flowTag", flowTag).put("data", toJson(data));
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        buffer.add(event);
        // When the queue passes bufferLimit the oldest events are dropped first; with a limit of
        // 1000, the 1001st event pushes out the first.
        while (buffer.size() > bufferLimit) {
            buffer.remove(0);
        }
        if (instant || buffer.size() >= batchSize) {
            flush();
        }
    }

    /** Sends every waiting event in one post, off the calling thread. */
    final synchronized void flush() {
        if (buffer.isEmpty()) {
            return;
        }
        final JSONObject payload = new JSONObject();
        try {
            payload.put("appKey", apm.appKey).put("clientParams", toJson(apm.clientParams))
                    .put("events", new JSONArray(buffer));
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        // Clearing before the post means events added while it runs start the next batch. A post
        // that fails is only logged, and its events are not queued again.
        buffer.clear();
        KonyMain.getRuntime().runOnWorker(() -> post(apm.metricsUrl, payload.toString()));
    }

    private static void post(String url, String body) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
            // Reading the response code completes the request before disconnecting; the status is
            // logged, not checked.
            int status = connection.getResponseCode();
            connection.disconnect();
            KonyApplication.getKonyLoggerInstance().log(0, TAG, "Metrics sent: " + status);
        } catch (java.io.IOException e) {
            KonyApplication.getKonyLoggerInstance().log(2, TAG, "Metrics not sent: " + e);
        }
    }

    static Object toJson(Object value) throws JSONException {
        if (value instanceof LuaTable) {
            LuaTable table = (LuaTable) value;
            // A table with only list entries becomes a JSON array, so {1, 2} gives [1,2]. An empty
            // table, or one with keys, becomes an object built from its map part, such as {} or
            // {"a":1}.
            if (table.map.isEmpty() && !table.list.isEmpty()) {
                JSONArray array = new JSONArray();
                for (Object item : table.list) {
                    array.put(toJson(item));
                }
                return array;
            }
            return toJson(table.map);
        }
        if (value instanceof Map) {
            JSONObject object = new JSONObject();
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                object.put(String.valueOf(entry.getKey()), toJson(entry.getValue()));
            }
            return object;
        }
        // Nil and Java null become JSON null; any other value is returned as it is.
        return value == null || value == LuaNil.nil ? JSONObject.NULL : value;
    }
}
