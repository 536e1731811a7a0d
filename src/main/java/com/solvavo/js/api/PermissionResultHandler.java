/*
 * Interprets the per-permission results of the foreground location request made by
 * GeoLocationLib.checkPermissions. It stops at the first permission not granted and reports a
 * denial with a reason code, except that a denied ACCESS_FINE_LOCATION is skipped when
 * hasBackgroundPermission is set. When everything passes and background access is needed on API
 * level 30 and up, it chains a background-only request through BackgroundPermissionCallback.
 * Otherwise it calls onAllowed.
 */
package com.solvavo.js.api;

import android.Manifest;

import com.solvavo.android.KonyMain;
import com.solvavo.api.location.GeoLocationManager;

import platform.PermissionManager;
import platform.PermissionRequests;

final class PermissionResultHandler extends PermissionRequests.PermissionsCallback {

    private GeoLocationLib owner;
    private boolean hasBackgroundPermission;
    private Boolean requireBackground;
    private GeoLocationLib.PermissionCallback callback;

    PermissionResultHandler(GeoLocationLib owner, boolean hasBackgroundPermission,
                            Boolean requireBackground, GeoLocationLib.PermissionCallback callback) {
        this.owner = owner;
        this.hasBackgroundPermission = hasBackgroundPermission;
        this.requireBackground = requireBackground;
        this.callback = callback;
    }

    @Override
    public void onRequestResult(String[] perms, int[] results) {
        int resLen = results.length;
        // 50002: granted, 50001: denied, 50004: denied with "Don't Ask Again"
        int permStatus = 50002;
        int reason = GeoLocationManager.PERMISSION_DENIED;
        String message = GeoLocationManager.PERMISSION_DENIED_MESSAGE;
        // With an empty results array, neither callback is invoked.
        if (resLen > 0) {
            for (int j = 0; j < resLen; j++) {
                if ((results[j] != 50002)) {
                    // With device API 31 or higher and a non-coarse request, a denied
                    // fine-location entry is ignored, so the remaining granted permissions are
                    // enough.
                    if (perms[j].equals(Manifest.permission.ACCESS_FINE_LOCATION) && hasBackgroundPermission) {
                        continue;
                    }
                    // The reason is set before the Don't Ask Again check. A background denial with
                    // Don't Ask Again therefore ends as PERMISSION_DENIED_DONT_ASK_AGAIN with a
                    // message naming the permission, while a plain background denial keeps the
                    // default message.
                    if (perms[j].equals(Manifest.permission.ACCESS_BACKGROUND_LOCATION)) {
                        reason = GeoLocationManager.BACKGROUND_PERMISSION_DENIED;
                    }
                    permStatus = 50001;
                    if (results[j] == 50004) {
                        reason = GeoLocationManager.PERMISSION_DENIED_DONT_ASK_AGAIN;
                        message = "Permission Denied for " + perms[j] + " with Don't Ask Again";
                    }
                    break;
                }
            }
            if (permStatus == 50002) {
                // From API level 30 the background permission is requested on its own
                if (requireBackground && KonyMain.deviceSdkVersion >= 30 && KonyMain.targetSdkVersion >= 30) {
                    PermissionManager.requestPermissions(4096, new BackgroundPermissionCallback(owner, callback));
                    return;
                }
                callback.onAllowed();
            } else {
                callback.onDenied(reason, message);
            }
        }
    }
}
