/*
 * Receives the result of a permission request and passes the status code, together with the
 * TelephonyManager captured at construction, to TelephonyLib.onPhoneStatePermission.
 */
package com.solvavo.js.api;

import android.telephony.TelephonyManager;

import app.imaging.PermissionsHelper;

final class TelephonyPermissionCallback implements PermissionsHelper.PermissionsResultCallback {

	private TelephonyLib owner;
	private TelephonyManager telephonyManager;

	TelephonyPermissionCallback(TelephonyLib owner, TelephonyManager telephonyManager) {
		super();
		this.owner = owner;
		this.telephonyManager = telephonyManager;
	}

	@Override
	public final void onPermissionsResult(int status) {
		TelephonyLib.onPhoneStatePermission(status, telephonyManager);
	}
}
