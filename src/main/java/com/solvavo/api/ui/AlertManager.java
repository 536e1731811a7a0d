package com.solvavo.api.ui;

import android.app.AlertDialog;

import com.solvavo.android.KonyApplication;
import com.solvavo.android.KonyMain;
import com.solvavo.vm.LuaTable;

/**
 * Shows alerts as dialogs on the current activity. The dialog is built on the main thread; the
 * handle returned at once is what dismissAlert takes.
 */
public final class AlertManager {
    private AlertDialog dialog;
    private boolean dismissed;

    private AlertManager() {
    }

    /** args[0] is the alert's definition table; its message is shown with an OK button. */
    public static Object createAlert(Object[] args) {
        final LuaTable defn = (LuaTable) args[0];
        final AlertManager handle = new AlertManager();
        KonyMain.runOnMainThread(() -> {
            if (handle.dismissed) {
                return;
            }
            handle.dialog = new AlertDialog.Builder(KonyMain.getActivityContext())
                    .setMessage(defn.getTable(AlertProperties.MESSAGE).toString())
                    .setPositiveButton(android.R.string.ok, null)
                    .show();
            KonyApplication.getKonyLoggerInstance().log(0, "AlertManager", "Alert shown, type "
                    + defn.getTable(AlertProperties.ALERT_TYPE));
        });
        return handle;
    }

    /** args[0] is a handle from createAlert; anything else is ignored. */
    public static void dismissAlert(Object[] args) {
        if (args.length == 0 || !(args[0] instanceof AlertManager)) {
            return;
        }
        final AlertManager handle = (AlertManager) args[0];
        KonyMain.runOnMainThread(() -> {
            handle.dismissed = true;
            if (handle.dialog != null) {
                handle.dialog.dismiss();
            }
        });
    }
}
