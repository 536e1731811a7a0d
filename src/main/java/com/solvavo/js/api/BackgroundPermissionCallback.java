/*
 * Turns the single status of the separate background location request into a call on the waiting
 * PermissionCallback. A granted status leads to onAllowed, and any other status leads to onDenied
 * with a code and message. PermissionResultHandler creates it only after the foreground
 * permissions were granted.
 */
package com.solvavo.js.api;

import com.solvavo.api.location.GeoLocationManager;

import platform.PermissionRequests;

final class BackgroundPermissionCallback extends PermissionRequests.SingleResultCallback {
    private GeoLocationLib owner;
    private GeoLocationLib.PermissionCallback callback;

    BackgroundPermissionCallback(GeoLocationLib owner, GeoLocationLib.PermissionCallback callback) {
        this.owner = owner;
        this.callback = callback;
    }

    @Override
    public void onPermissionsResult(int permissionStatus) {
        if (permissionStatus == 50002) {
            callback.onAllowed();
            return;
        }
        // Don't Ask Again gets its own code and message, and every other non-granted status uses
        // the generic background-denied pair.
        if (permissionStatus == 50004) {
            callback.onDenied(GeoLocationManager.PERMISSION_DENIED_DONT_ASK_AGAIN, "Permission Denied for ACCESS_BACKGROUND_LOCATION with Don't Ask Again");
            return;
        }
        callback.onDenied(GeoLocationManager.BACKGROUND_PERMISSION_DENIED, GeoLocationManager.BACKGROUND_PERMISSION_DENIED_MESSAGE);
    }

    @Override
    public void onRequestResult(String[] permissions, int[] results) {
        super.onRequestResult(permissions, results);
    }
}
