/*
 * Carries the arguments of one getCurrentPosition call through the asynchronous permission check.
 * Once access is settled, it either asks GeoLocationManager for a single position or sends the
 * denial code and message to the script's failure callback.
 */
package com.solvavo.js.api;

import com.solvavo.api.location.GeoLocationManager;
import com.solvavo.vm.LuaTable;

final class CurrentPositionListener implements GeoLocationLib.PermissionCallback {

    private GeoLocationLib owner;
    private Object successCallback;
    private Object failureCallback;
    private LuaTable options;

    CurrentPositionListener(GeoLocationLib owner, Object successCallback, Object failureCallback,
                            LuaTable options) {
        this.owner = owner;
        this.successCallback = successCallback;
        this.failureCallback = failureCallback;
        this.options = options;
    }

    @Override
    public void onAllowed() {
        GeoLocationManager.getInstance().getCurrentPosition(successCallback, failureCallback, options);
    }

    @Override
    public void onDenied(int errorCode, String message) {
        // failureCallback is null when the script passed none or passed nil.
        GeoLocationManager.getInstance().invokeErrorCallback(failureCallback, errorCode, message);
    }
}
