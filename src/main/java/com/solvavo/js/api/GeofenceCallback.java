/*
 * Acts on the background permission check for createGeofences. When access is allowed, it posts
 * main-thread work that creates geofences from the script's table. When access is denied, it
 * either throws or reports through the geofence callback.
 */
package com.solvavo.js.api;

import platform.PreferenceStore;
import com.solvavo.android.KonyApplication;
import com.solvavo.android.KonyMain;
import com.solvavo.api.location.GeoLocationManager;
import com.solvavo.api.location.GeofenceManager;
import com.solvavo.vm.LuaError;
import com.solvavo.vm.LuaTable;

import java.util.Hashtable;

final class GeofenceCallback implements GeoLocationLib.PermissionCallback {

    private GeoLocationLib owner;
    private Object[] requestArgs;

    GeofenceCallback(GeoLocationLib owner, Object[] args) {
        this.owner = owner;
        this.requestArgs = args;
    }

    @Override
    public void onAllowed() {
        // Posting to the main handler runs the geofence work on the main thread after onAllowed
        // has returned, and nothing happens unless the first argument is a LuaTable.
        KonyMain.getMainHandler().post(() -> {
            GeofenceManager geoFence = GeofenceManager.getInstance();
            KonyApplication.getKonyLoggerInstance().log(0, GeofenceManager.TAG, "clearAndCreateGeofences");
            if (requestArgs != null && requestArgs.length > 0 && requestArgs[0] instanceof LuaTable) {
                PreferenceStore pref = new PreferenceStore(KonyMain.getAppContext());
                Object obj = pref.get("geoFenceRequestIds");
                Hashtable geoFenceRequestIds = null;
                if (obj instanceof Hashtable) {
                    geoFenceRequestIds = (Hashtable) obj;
                }
                // A stored, non-empty Hashtable of request ids selects clear-and-create, while a
                // missing, non-Hashtable or empty value selects plain creation.
                if (null != geoFenceRequestIds && geoFenceRequestIds.size() > 0) {
                    geoFence.clearAndCreateGeofences(requestArgs);
                } else {
                    geoFence.createGeofences(requestArgs);
                }
            }
        });
    }

    @Override
    public void onDenied(int errorCode, String message) {

        // checkPermissions reports this case synchronously, so the LuaError 2300 surfaces from the
        // createGeofences call in execute.
        if (errorCode == GeoLocationManager.BACKGROUND_PERMISSION_MISSING) {
            throw new LuaError(2300, "PermissionError", "GeoLocation : Permission Denied : Missing android.permission.ACCESS_BACKGROUND_LOCATION permission in AndroidManifest.xml");
        } else {
            GeofenceManager geoFence = GeofenceManager.getInstance();
            // Other denials reach the geofence callback with an ERROR status and the numeric code
            // as a string.
            geoFence.invokeGeofenceCallback(null, 0, 0, "ERROR", errorCode + "", "GeoLocation : Permission Denied for " + message);
        }
    }
}
