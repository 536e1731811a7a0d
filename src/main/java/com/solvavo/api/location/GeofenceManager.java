/*
 * Registers geofences as LocationManager proximity alerts and reports them to one script callback.
 * createGeofences checks each entry, adds an alert whose PendingIntent broadcasts to
 * LocationEventsReceiver, and saves id to {latitude, longitude, radius} in the preference store.
 * The transition path and clearAndCreateGeofences read that saved table back, so it has to list
 * every live alert. Errors and transitions share invokeGeofenceCallback.
 */
package com.solvavo.api.location;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.net.Uri;

import com.solvavo.android.KonyApplication;
import com.solvavo.android.KonyMain;
import com.solvavo.vm.Function;
import com.solvavo.vm.LuaError;
import com.solvavo.vm.LuaTable;

import java.util.Hashtable;

import platform.PreferenceStore;

/**
 * Geofences as platform proximity alerts. Their ids, with latitude, longitude and radius, are kept under
 * "geoFenceRequestIds"; transitions and errors go to the script callback as one table.
 */
public final class GeofenceManager {
    public static final String TAG = "GeofenceManager";
    static final String TRANSITION = "com.solvavo.api.location.action.GEOFENCE_TRANSITION";
    private static final String IDS = "geoFenceRequestIds";
    private static GeofenceManager instance;
    /**
     * Until setGeofencesCallback runs, this is null and GeoLocationManager.call drops every event.
     */
    private Function callback;

    public static synchronized GeofenceManager getInstance() {
        if (instance == null) {
            instance = new GeofenceManager();
        }
        return instance;
    }

    public void setGeofencesCallback(Object[] params) {
        if (params == null || params.length == 0 || !(params[0] instanceof Function)) {
            throw new LuaError(100, "Error", "Invalid callback passed to setGeofencesCallback,Expected:Type Function");
        }
        callback = (Function) params[0];
    }

    private static PreferenceStore store() {
        return new PreferenceStore(KonyMain.getAppContext());
    }

    @SuppressWarnings("unchecked")
    private static Hashtable<String, double[]> fences() {
        Object stored = store().get(IDS);
        // Anything other than a Hashtable, including no stored value, yields a fresh empty table
        // that is saved only when createGeofences puts it.
        return stored instanceof Hashtable ? (Hashtable<String, double[]>) stored : new Hashtable<>();
    }

    /** latitude, longitude and radius of a created geofence, or null. */
    double[] fence(String id) {
        return id == null ? null : fences().get(id);
    }

    private static PendingIntent alert(String id, int flags) {
        Context context = KonyMain.getAppContext();
        // The request code is 0 for every fence, so the geofence URI holding the id is what keeps
        // each fence's PendingIntent distinct; extras don't count in matching.
        Intent intent = new Intent(TRANSITION, Uri.fromParts("geofence", id, null))
                .setClass(context, LocationEventsReceiver.class).putExtra("requestId", id);
        // FLAG_MUTABLE lets the platform add the KEY_PROXIMITY_ENTERING extra that
        // GeoTransitionsWorker reads.
        return PendingIntent.getBroadcast(context, 0, intent, flags | PendingIntent.FLAG_MUTABLE);
    }

    /** Adds a proximity alert for each {id, latitude, longitude, radius} in params[0]; a bad entry is an ERROR event. */
    public void createGeofences(Object[] params) {
        LocationManager manager = (LocationManager) KonyMain.getAppContext().getSystemService(Context.LOCATION_SERVICE);
        Hashtable<String, double[]> fences = fences();
        for (Object entry : ((LuaTable) params[0]).list) {
            Object id = entry instanceof LuaTable ? ((LuaTable) entry).getTable("id") : null;
            Object lat = entry instanceof LuaTable ? ((LuaTable) entry).getTable("latitude") : null;
            Object lon = entry instanceof LuaTable ? ((LuaTable) entry).getTable("longitude") : null;
            Object radius = entry instanceof LuaTable ? ((LuaTable) entry).getTable("radius") : null;
            // Only Double coordinates and radius with a String id pass; an integer-typed value or
            // a non-table entry becomes an ERROR event with code 101 and no id, and the loop goes
            // on.
            if (!(id instanceof String && lat instanceof Double && lon instanceof Double && radius instanceof Double)) {
                invokeGeofenceCallback(null, 0, 0, "ERROR", "101",
                        "Invalid geofence " + entry + ", expected id, latitude, longitude and radius");
                continue;
            }
            double[] fence = {(Double) lat, (Double) lon, (Double) radius};
            // Expiration -1 keeps the alert until it is removed; the radius is narrowed to float.
            manager.addProximityAlert(fence[0], fence[1], (float) fence[2], -1,
                    alert((String) id, PendingIntent.FLAG_UPDATE_CURRENT));
            fences.put((String) id, fence);
        }
        // Written back once after the loop, holding both earlier and new ids.
        store().put(IDS, fences);
        KonyApplication.getKonyLoggerInstance().log(0, TAG, "Geofences " + fences.keySet());
    }

    /** Removes every stored geofence, then creates those in params (none when params is null). */
    public void clearAndCreateGeofences(Object[] params) {
        LocationManager manager = (LocationManager) KonyMain.getAppContext().getSystemService(Context.LOCATION_SERVICE);
        for (String id : fences().keySet()) {
            // FLAG_NO_CREATE only looks up an existing PendingIntent; null means none exists for
            // that id, so there is nothing to remove.
            PendingIntent pendingIntent = alert(id, PendingIntent.FLAG_NO_CREATE);
            if (pendingIntent != null) {
                manager.removeProximityAlert(pendingIntent);
                pendingIntent.cancel();
            }
        }
        // Cleared before createGeofences, which reads the store afresh, so removed ids don't come
        // back in the new table.
        store().put(IDS, null);
        if (params != null) {
            createGeofences(params);
        }
    }

    /** Calls the script's geofence callback with {id, latitude, longitude, transition, errorCode, message}. */
    public void invokeGeofenceCallback(String id, double latitude, double longitude, String transition,
                                       String errorCode, String message) {
        LuaTable event = new LuaTable();
        // A bad entry passes a null id, so its event has no position fields; errorCode and message
        // appear only on errors.
        if (id != null) {
            event.setTable("id", id);
            event.setTable("latitude", latitude);
            event.setTable("longitude", longitude);
        }
        event.setTable("transition", transition);
        if (errorCode != null) {
            event.setTable("errorCode", errorCode);
            event.setTable("message", message);
        }
        GeoLocationManager.call(callback, event);
    }
}
