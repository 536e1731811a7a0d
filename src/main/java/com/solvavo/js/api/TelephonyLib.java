package com.solvavo.js.api;

import android.telephony.TelephonyManager;

import com.solvavo.android.KonyApplication;

/**
 * Telephony state for the app, read once the phone-state permission is answered.
 */
final class TelephonyLib {
    private TelephonyLib() {
    }

    /** Called by TelephonyPermissionCallback with the permission status and its TelephonyManager. */
    static void onPhoneStatePermission(int status, TelephonyManager telephonyManager) {
        KonyApplication.getKonyLoggerInstance().log(0, "TelephonyLib", "Phone state permission " + status
                + (status == 50002 && telephonyManager != null ? ", operator " + telephonyManager.getNetworkOperatorName() : ""));
    }
}
