package com.solvavo.api.ui;

import android.app.ProgressDialog;

import com.solvavo.android.KonyMain;

/**
 * The loading screen: a progress dialog with the text given to showLoadingScreen, on the current
 * activity. Shown and dismissed on the main thread.
 */
public final class LoadingScreenManager {
    private static final LoadingScreenManager instance = new LoadingScreenManager();

    private String text;
    private ProgressDialog dialog;

    public static LoadingScreenManager getInstance() {
        return instance;
    }

    /** The parameters of showLoadingScreen; the second is the text. */
    public void setParams(Object[] params) {
        text = params != null && params.length > 1 && params[1] instanceof String ? (String) params[1] : null;
    }

    public void show() {
        final String message = text;
        KonyMain.runOnMainThread(() -> {
            if (dialog != null) {
                dialog.dismiss();
            }
            dialog = new ProgressDialog(KonyMain.getActivityContext());
            dialog.setIndeterminate(true);
            dialog.setCancelable(false);
            dialog.setMessage(message);
            dialog.show();
        });
    }

    public void dismiss() {
        KonyMain.runOnMainThread(() -> {
            if (dialog != null) {
                dialog.dismiss();
            }
        });
    }
}
