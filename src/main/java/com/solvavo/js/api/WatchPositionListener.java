/*
 * Carries the arguments of one watchPosition call through the asynchronous permission check,
 * including the watch id already returned to the script. On success it starts the watch in
 * GeoLocationManager under that id. On denial it passes the code and message to the failure
 * callback without starting a watch, even though the script already holds the id.
 */
package com.solvavo.js.api;

import com.solvavo.api.location.GeoLocationManager;
import com.solvavo.vm.LuaTable;

final class WatchPositionListener  implements GeoLocationLib.PermissionCallback {

    private GeoLocationLib owner;
    private Object successCallback;
    private Object failureCallback;
    private LuaTable options;
    private long watchId;

    WatchPositionListener(GeoLocationLib owner, Object successCallback, Object failureCallback,
                          LuaTable options, long watchId) {
        this.owner = owner;
        this.successCallback = successCallback;
        this.failureCallback = failureCallback;
        this.options = options;
        this.watchId = watchId;
    }

    @Override
    public void onAllowed() {
        GeoLocationManager.getInstance().watchPosition(successCallback, failureCallback, options, watchId);
    }

    @Override
    public void onDenied(int errorCode, String message) {
        GeoLocationManager.getInstance().invokeErrorCallback(failureCallback, errorCode, message);
    }
}
