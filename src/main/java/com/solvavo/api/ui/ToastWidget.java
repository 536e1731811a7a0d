package com.solvavo.api.ui;

import android.widget.Toast;

import com.solvavo.android.KonyMain;
import com.solvavo.vm.LuaTable;

/**
 * The peer of new voltmx.ui.Toast({text: ...}): show() puts the text up as an Android toast, on the
 * main thread.
 */
public final class ToastWidget {
    private final LuaTable properties;

    public ToastWidget(LuaTable properties) {
        this.properties = properties;
    }

    public void show() {
        final String text = properties.getTable("text").toString();
        KonyMain.runOnMainThread(() -> Toast.makeText(KonyMain.getAppContext(), text, Toast.LENGTH_SHORT).show());
    }
}
