/*
 * Exposes location functions to scripts. execute dispatches on the method name and reads callbacks
 * and an options table from the positional parameters. For position and geofence requests it wraps
 * them in a PermissionCallback before calling checkPermissions. checkPermissions calls back at
 * once when access is already granted or the background permission is missing, and otherwise hands
 * off to PermissionManager with a PermissionResultHandler. Results therefore usually arrive after
 * execute returns. Only watchPosition returns a value, the watch id as a double, and every other
 * method returns null.
 */
package com.solvavo.js.api;

import android.Manifest;

import platform.PermissionManager;
import com.solvavo.android.KonyApplication;
import com.solvavo.android.KonyMain;
import com.solvavo.api.location.GeoLocationManager;
import com.solvavo.api.location.GeofenceManager;
import com.solvavo.api.util.CommonUtil;
import com.solvavo.libintf.JSLibrary;
import com.solvavo.vm.Function;
import com.solvavo.vm.LuaError;
import com.solvavo.vm.LuaNil;
import com.solvavo.vm.LuaTable;

import java.util.Objects;

public final class GeoLocationLib extends JSLibrary {

    /**
     * Receives the outcome of checkPermissions: onAllowed when the needed location permissions are
     * granted, otherwise onDenied with a GeoLocationManager error code and message.
     */
    interface PermissionCallback {
        void onAllowed();
        void onDenied(int errorCode, String message);
    }

    @Override
    public final Object[] execute(String methodName, Object[] params) {
        methodName = methodName.intern();
        KonyApplication.getKonyLoggerInstance().log(1, "JSGeoLocationLib", " ENTRY voltmx.location" + methodName);
        Object[] objArray = null;
        // Both flags stay false unless an options table sets them, so by default only non-coarse
        // foreground access is checked.
        Boolean requireBackground = Boolean.valueOf(false);
        Boolean requireCoarse = Boolean.valueOf(false);
        if(Objects.equals(methodName, "getCurrentPosition")) {
            // A missing or nil success callback makes the call a no-op returning null. The error
            // callback and options are optional and become null when absent or nil.
            if(null != params && params.length > 0 && null != params[0] && params[0] != LuaNil.nil) {
                final Object successCallback = params[0];
                Object errorCallback = params.length > 1  && null != params[1] && params[1] != LuaNil.nil ? params[1] :null;
                final LuaTable options = params.length > 2 && null != params[2] && params[2] != LuaNil.nil ? (LuaTable) params[2] : null;
                if(null != options) {
                    requireBackground = ((Boolean) CommonUtil.convertToTypeOrDefault(options.getTable("requireBackgroundAccess"), 0, Boolean.FALSE));
                    requireCoarse = (Boolean) CommonUtil.convertToTypeOrDefault(options.getTable("requireCoarseLocation"), 0, Boolean.FALSE);
                }
                checkPermissions(requireBackground, requireCoarse, new CurrentPositionListener(this, successCallback, errorCallback, options));
            }
        } else if(Objects.equals(methodName, "watchPosition")) {
            if(null != params &&  params.length > 0 && null != params[0] && params[0] != LuaNil.nil) {
                final Object successCallback = params[0];
                Object errorCallback = params.length > 1 && null != params[1] && params[1] != LuaNil.nil ? params[1] : null;
                final LuaTable options = params.length > 2 && null != params[2] && params[2] != LuaNil.nil ? (LuaTable) params[2] : null;
                if(null != options) {
                    requireBackground  = (Boolean) CommonUtil.convertToTypeOrDefault(options.getTable("requireBackgroundAccess"), 0, Boolean.FALSE);
                    requireCoarse = ((Boolean) CommonUtil.convertToTypeOrDefault(options.getTable("requireCoarseLocation"), 0, Boolean.FALSE));
                }
                // The id is taken before the permission check so that execute can return it at
                // once. The listener hands it to GeoLocationManager.watchPosition only if access
                // is allowed.
                final long watchId = GeoLocationManager.nextWatchId();
                checkPermissions(requireBackground, requireCoarse, new WatchPositionListener(this, successCallback, errorCallback, options, watchId));
                // A non-positive id gives a null result instead of an array.
                if (watchId > 0) {
                    objArray = new Object[]{(double) watchId};
                }
            }
        } else if(Objects.equals(methodName, "clearWatch")) {
            if(null != params &&  params.length > 0 && null != params[0] && params[0] != LuaNil.nil) {
                // Script numbers arrive as Double, so the id is truncated to a long, and a
                // non-number argument throws ClassCastException.
                long watchId = ((Double) params[0]).longValue();
                if (GeoLocationManager.getInstance().isWatchActive(watchId)) {
                    PermissionManager.logMessage(192, "Permission Denied for GeoLocation");
                    GeoLocationManager.getInstance().clearWatch(watchId);
                }
            }
        } else if(Objects.equals(methodName, "createGeofences")) {
            // Geofences always require background access with non-coarse location, and params go
            // unchanged to GeofenceCallback.
            checkPermissions(true, false, new GeofenceCallback(this, params));
        } else if(Objects.equals(methodName, "clearAllGeofences")) {
            GeofenceManager.getInstance().clearAndCreateGeofences(null);
        } else if(Objects.equals(methodName, "setGeofencesCallback")) {
            GeofenceManager.getInstance().setGeofencesCallback(params);
        } else if(Objects.equals(methodName, "checkLocationSettings")) {
            if(null != params &&  params.length > 0 && null != params[0] && params[0] != LuaNil.nil) {
                LuaTable locationSettings = (LuaTable) params[0];
                Object successCallback = locationSettings.getTable("onSuccess");
                // Both callbacks must be Function objects. A missing, nil or non-function value
                // throws LuaError 101 before any settings check runs.
                if(successCallback == null || successCallback == LuaNil.nil || !(successCallback instanceof Function))
                    throw new LuaError(101, "Error", "onSuccess callback is null or invalid callback object passed,Expected:Type Function");
                Object errorCallback = locationSettings.getTable("onFailure");
                if(errorCallback == null || errorCallback == LuaNil.nil || !(errorCallback instanceof Function))
                    throw new LuaError(101, "Error", "onFailure callback is null or invalid callback object passed,Expected:Type Function");
                GeoLocationManager.getInstance().checkLocationSettings(successCallback,errorCallback,locationSettings);
            }
        }


        KonyApplication.getKonyLoggerInstance().log(1, "JSGeoLocationLib", " EXIT voltmx.location" + methodName);
        return objArray;
    }

    @Override
    public final String getNameSpace() {
        return "voltmx.location";
    }

    // This method is responsible for location permissions
    private void checkPermissions(boolean requireBackground, boolean requireCoarseLocation, PermissionCallback callback) {
        boolean hasBackgroundPermission = false;
        // For a non-coarse request on device API 31 or higher, the flags stay 192 and
        // hasBackgroundPermission becomes true, which later lets a denied ACCESS_FINE_LOCATION
        // pass. Below 31 the flags narrow to 64. A coarse request keeps 128 with
        // hasBackgroundPermission false.
        int permissionFlags = requireCoarseLocation ? 128 : 192;

        if(!requireCoarseLocation) {
            if (KonyMain.deviceSdkVersion >= 31) {
                hasBackgroundPermission = true;
            } else {
                permissionFlags = 64;
            }
        }
        // permissionFlags is what gets checked and requestFlags is what gets requested. They
        // differ only when background access is added and neither the device nor the target API
        // level is 29, which leaves the background request to PermissionResultHandler.
        int requestFlags = permissionFlags;

        // On API level 29 and above, background access adds ACCESS_BACKGROUND_LOCATION (0x1000) to the checked permissions
        if (KonyMain.deviceSdkVersion >= 29 && requireBackground) {
            // ACCESS_BACKGROUND_LOCATION has to be declared in AndroidManifest.xml
            if (KonyMain.targetSdkVersion >= 29 && !PermissionManager.getGrantedPermissions().contains(Manifest.permission.ACCESS_BACKGROUND_LOCATION)) {
                // With target API 29 or higher and the permission absent from
                // getGrantedPermissions, the callback is denied at once with the
                // missing-permission code and no request is made.
                callback.onDenied(GeoLocationManager.BACKGROUND_PERMISSION_MISSING, GeoLocationManager.BACKGROUND_PERMISSION_MISSING_MESSAGE);
                return;
            }

            // On API level 29 the background permission is requested together with the foreground ones,
            // later levels request it separately once the foreground ones are granted
            if (KonyMain.targetSdkVersion == 29 || KonyMain.deviceSdkVersion == 29) {
                requestFlags |= 0x1000;
            }

            permissionFlags |= 0x1000;

        }

        // If access is already granted (50002), no request is needed
        if(PermissionManager.checkPermissionStatus(permissionFlags) == 50002)  {
            callback.onAllowed();
            return;
        }

        // hasBackgroundPermission and requireBackground travel to PermissionResultHandler, which
        // reads the per-permission results and decides whether a separate background request
        // follows.
        requestPermissions(requireBackground, hasBackgroundPermission, callback, requestFlags);
    }

    private void requestPermissions(Boolean requireBackground, boolean hasBackgroundPermission, PermissionCallback callback, int permissionFlags) {
        PermissionManager.requestPermissions(permissionFlags, new PermissionResultHandler(this, hasBackgroundPermission, requireBackground, callback));
    }

}
