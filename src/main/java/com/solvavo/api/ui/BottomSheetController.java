package com.solvavo.api.ui;

import android.app.Dialog;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;

import com.solvavo.android.KonyMain;
import com.solvavo.vm.LuaTable;

/**
 * The peer of voltmx.ui.BottomSheet: a dialog at the bottom of the screen holding the widget given
 * as "content". Its state is "EXPANDED" (full height), "COLLAPSED" (half height) or "HIDDEN".
 * Its calls come on the main thread (voltmx.ui.BottomSheet runs through EventLibrary).
 */
public class BottomSheetController {
    private final Dialog dialog;
    private Object state = "COLLAPSED";

    public BottomSheetController(LuaTable properties) {
        dialog = new Dialog(KonyMain.getActivityContext());
        Object content = properties.getTable("content");
        dialog.setContentView(content instanceof LuaWidget ? ((LuaWidget) content).getWidget()
                : new FrameLayout(dialog.getContext()));
        dialog.getWindow().setGravity(Gravity.BOTTOM);
    }

    public void show() {
        dialog.show();
        applyState();
    }

    public void setState(Object newState) {
        state = newState;
        applyState();
    }

    private void applyState() {
        if ("HIDDEN".equals(state)) {
            dialog.hide();
            return;
        }
        Window window = dialog.getWindow();
        int height = "EXPANDED".equals(state) ? ViewGroup.LayoutParams.MATCH_PARENT
                : window.getContext().getResources().getDisplayMetrics().heightPixels / 2;
        window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, height);
    }

    public void dismiss() {
        dialog.dismiss();
    }

    public void destroy() {
        dialog.dismiss();
        dialog.setContentView(new FrameLayout(dialog.getContext()));
    }
}
