/*
 * Gives scripts device positions from the platform LocationManager and sends every result through
 * call, which posts the callback and its arguments to the main handler. getCurrentPosition asks
 * once. watchPosition registers either a listener on the main looper or, for background access, a
 * broadcast PendingIntent whose updates come back through LocationEventsReceiver to deliver.
 * Active watches live in the watches map, keyed by ids from nextWatchId, and watchPosition,
 * deliver, isWatchActive and clearWatch all use it under its lock.
 */
package com.solvavo.api.location;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.os.Message;

import androidx.core.location.LocationManagerCompat;

import com.solvavo.android.KonyApplication;
import com.solvavo.android.KonyMain;
import com.solvavo.api.util.CommonUtil;
import com.solvavo.vm.Function;
import com.solvavo.vm.LuaTable;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Positions from the platform's LocationManager for voltmx.location: one-shot requests, watches (in the
 * background through a PendingIntent) and the location settings check. Callbacks run on the main thread.
 */
public final class GeoLocationManager {
    private static final String TAG = "GeoLocationManager";
    public static final int PERMISSION_DENIED = 1;
    public static final int POSITION_UNAVAILABLE = 2;
    public static final int BACKGROUND_PERMISSION_DENIED = 4;
    public static final int PERMISSION_DENIED_DONT_ASK_AGAIN = 5;
    public static final int BACKGROUND_PERMISSION_MISSING = 6;
    public static final String PERMISSION_DENIED_MESSAGE = "Permission Denied for location";
    public static final String BACKGROUND_PERMISSION_DENIED_MESSAGE = "Permission Denied for ACCESS_BACKGROUND_LOCATION";
    public static final String BACKGROUND_PERMISSION_MISSING_MESSAGE =
            "Missing android.permission.ACCESS_BACKGROUND_LOCATION permission in AndroidManifest.xml";
    /**
     * Broadcast action of background-watch PendingIntents; LocationEventsReceiver compares against
     * this exact string to route the intent to the updates service.
     */
    static final String PROCESS_UPDATES = "com.solvavo.api.location.konylocationupdatespendingintent.action.PROCESS_UPDATES";

    /**
     * incrementAndGet makes the first id 1 and keeps ids unique across threads within this
     * process.
     */
    private static final AtomicLong watchIds = new AtomicLong();
    private static GeoLocationManager instance;

    /** An active watch: its callbacks and the listener or PendingIntent that feeds it. */
    private static final class Watch {
        Object success;
        Object failure;
        /**
         * watchPosition sets exactly one of listener and pendingIntent, and clearWatch relies on
         * that to choose what to unregister.
         */
        LocationListener listener;
        PendingIntent pendingIntent;
    }

    /**
     * Guarded by its own monitor because deliver is reached from the background update path while
     * scripts add or clear watches.
     */
    private final Map<Long, Watch> watches = new HashMap<>();

    public static synchronized GeoLocationManager getInstance() {
        if (instance == null) {
            instance = new GeoLocationManager();
        }
        return instance;
    }

    public static long nextWatchId() {
        return watchIds.incrementAndGet();
    }

    private static LocationManager manager() {
        return (LocationManager) KonyMain.getAppContext().getSystemService(Context.LOCATION_SERVICE);
    }

    /** The network provider when coarse location is enough, else GPS. */
    private static String provider(LuaTable options) {
        // Only a value that converts to Boolean.TRUE picks NETWORK_PROVIDER; null options, a
        // missing key or any other value falls back to GPS_PROVIDER.
        return options != null && Boolean.TRUE.equals(CommonUtil.convertToType(options.getTable("requireCoarseLocation"), 0))
                ? LocationManager.NETWORK_PROVIDER : LocationManager.GPS_PROVIDER;
    }

    /** The position object the success callbacks get: coords and timestamp. */
    static LuaTable position(Location location) {
        LuaTable coords = new LuaTable();
        coords.setTable("latitude", location.getLatitude());
        coords.setTable("longitude", location.getLongitude());
        coords.setTable("altitude", location.getAltitude());
        // Accuracy, speed and bearing are floats on Location; widening keeps every numeric field a
        // double.
        coords.setTable("accuracy", (double) location.getAccuracy());
        coords.setTable("speed", (double) location.getSpeed());
        coords.setTable("heading", (double) location.getBearing());
        LuaTable position = new LuaTable();
        position.setTable("coords", coords);
        position.setTable("timestamp", (double) location.getTime());
        return position;
    }

    /** Calls a script callback on the main thread with the arguments. */
    static void call(Object callback, Serializable... args) {
        // Anything that isn't a Function, including null, is dropped silently, so a missing
        // failure callback leaves only the log line from invokeErrorCallback.
        if (!(callback instanceof Function)) {
            return;
        }
        Message msg = Message.obtain();
        msg.what = 1;
        msg.obj = callback;
        // Arguments are stored under key0, key1 and so on in order; two arguments fill key0 and
        // key1.
        Bundle data = new Bundle(args.length);
        for (int i = 0; i < args.length; i++) {
            data.putSerializable("key" + i, args[i]);
        }
        msg.setData(data);
        KonyMain.getMainHandler().sendMessage(msg);
    }

    public void invokeErrorCallback(Object failure, int code, String message) {
        KonyApplication.getKonyLoggerInstance().log(0, TAG, "Error " + code + ": " + message);
        LuaTable error = new LuaTable();
        error.setTable("code", (double) code);
        error.setTable("message", message);
        call(failure, error);
    }

    public void getCurrentPosition(final Object success, final Object failure, LuaTable options) {
        final String provider = provider(options);
        LocationManager manager = manager();
        // A disabled provider is reported as POSITION_UNAVAILABLE before any request is made.
        if (!manager.isProviderEnabled(provider)) {
            invokeErrorCallback(failure, POSITION_UNAVAILABLE, "Location provider " + provider + " is disabled");
            return;
        }
        // The executor posts the consumer to the main handler, so the result is handled on the
        // main thread; with a null signal the request can't be cancelled here, and a null location
        // means none was obtained.
        LocationManagerCompat.getCurrentLocation(manager, provider, (android.os.CancellationSignal) null,
                KonyMain.getMainHandler()::post, location -> {
                    if (location == null) {
                        invokeErrorCallback(failure, POSITION_UNAVAILABLE, "No location from " + provider);
                    } else {
                        call(success, position(location));
                    }
                });
    }

    /** Starts the watch under its id; with requireBackgroundAccess the updates come through a PendingIntent. */
    public void watchPosition(final Object success, Object failure, LuaTable options, long watchId) {
        String provider = provider(options);
        LocationManager manager = manager();
        if (!manager.isProviderEnabled(provider)) {
            invokeErrorCallback(failure, POSITION_UNAVAILABLE, "Location provider " + provider + " is disabled");
            return;
        }
        Watch watch = new Watch();
        watch.success = success;
        watch.failure = failure;
        // With requireBackgroundAccess true, updates go to a broadcast PendingIntent and reach the
        // script through deliver; otherwise a main-looper listener calls success directly.
        if (options != null && Boolean.TRUE.equals(CommonUtil.convertToType(options.getTable("requireBackgroundAccess"), 0))) {
            Context context = KonyMain.getAppContext();
            Intent intent = new Intent(PROCESS_UPDATES).setClass(context, LocationEventsReceiver.class)
                    .putExtra("watchId", watchId);
            // The request code is the watch id narrowed to int, which keeps each watch's
            // PendingIntent distinct, since extras don't count in PendingIntent matching and
            // FLAG_UPDATE_CURRENT would overwrite another watch's watchId. FLAG_MUTABLE lets the
            // platform add the location extra.
            watch.pendingIntent = PendingIntent.getBroadcast(context, (int) watchId, intent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
            manager.requestLocationUpdates(provider, 0, 0f, watch.pendingIntent);
        } else {
            watch.listener = location -> call(success, position(location));
            manager.requestLocationUpdates(provider, 0, 0f, watch.listener, Looper.getMainLooper());
        }
        // The watch is stored only after registration, so a request that throws leaves no entry.
        synchronized (watches) {
            watches.put(watchId, watch);
        }
    }

    public boolean isWatchActive(long watchId) {
        synchronized (watches) {
            return watches.containsKey(watchId);
        }
    }

    public void clearWatch(long watchId) {
        Watch watch;
        synchronized (watches) {
            // Removed under the lock, unregistered outside it; an unknown or already cleared id
            // returns quietly, so clearing twice is harmless.
            watch = watches.remove(watchId);
        }
        if (watch == null) {
            return;
        }
        if (watch.listener != null) {
            manager().removeUpdates(watch.listener);
        } else {
            manager().removeUpdates(watch.pendingIntent);
            // Cancelling stops any further broadcasts through this PendingIntent.
            watch.pendingIntent.cancel();
        }
    }

    /** A background update for a watch, handed on by LocationUpdatesDispatcher. */
    void deliver(long watchId, Location location) {
        Watch watch;
        synchronized (watches) {
            watch = watches.get(watchId);
        }
        // Updates for a cleared watch, or broadcasts without a location extra, are ignored.
        if (watch != null && location != null) {
            call(watch.success, position(location));
        }
    }

    /** onSuccess when location is on, onFailure with code and message when it is off. */
    public void checkLocationSettings(Object success, Object failure, LuaTable settings) {
        // Only whether location as a whole is on is checked; success gets no arguments.
        if (LocationManagerCompat.isLocationEnabled(manager())) {
            call(success);
        } else {
            invokeErrorCallback(failure, POSITION_UNAVAILABLE, "Location services are turned off");
        }
    }
}
