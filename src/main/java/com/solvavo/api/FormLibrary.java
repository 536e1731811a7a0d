package com.solvavo.api;

import com.solvavo.android.KonyMain;
import com.solvavo.api.ui.UiStateManager;
import com.solvavo.js.api.UiActionHost;
import com.solvavo.libintf.JSLibrary;
import com.solvavo.vm.Function;

import app.imaging.WidgetContainer;

/**
 * The form library that WindowLibrary.getFormLibrary() hands to voltmx.ui.form and _kony.mvc.
 * show(form[, callback]) makes the form the activity's content; destroy(form[, callback]) takes it
 * away, and resets the UI state when it is the shown form. App-level widgets are not destroyed.
 * Both run on the main thread, the callback after them; other names return null.
 */
final class FormLibrary extends JSLibrary {

    @Override
    public final Object[] execute(String methodName, Object[] args) {
        if (args.length == 0 || !(args[0] instanceof WidgetContainer)) {
            return null;
        }
        final WidgetContainer form = (WidgetContainer) args[0];
        final Function callback = args.length > 1 && args[1] instanceof Function ? (Function) args[1] : null;
        if (methodName.equals("show")) {
            KonyMain.runOnMainThread(() -> UiStateManager.getInstance(KonyMain.getAppContext()).show(form));
            UiActionHost.formShown(callback);
        } else if (methodName.equals("destroy") && !form.isFromAppLevelWidget()) {
            KonyMain.runOnMainThread(() -> {
                if (UiStateManager.getInstance(KonyMain.getAppContext()).getCurrentForm() == form) {
                    UiActionHost.resetState(callback);
                } else {
                    UiStateManager.detach(form);
                    if (callback != null) {
                        callback.execute(new Object[0]);
                    }
                }
            });
        }
        return null;
    }
}
