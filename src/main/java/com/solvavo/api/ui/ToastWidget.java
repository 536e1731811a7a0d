package com.solvavo.api.ui;

import android.content.Context;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.solvavo.android.KonyMain;
import com.solvavo.vm.LuaTable;

/**
 * The peer of new voltmx.ui.Toast({text: ...}): show() puts the text up as an Android toast, on the
 * main thread.
 */
public final class ToastWidget extends LuaWidget {

    public ToastWidget(LuaTable properties) {
        super(properties);
    }

    @Override
    protected View createView(Context context) {
        TextView view = new TextView(context);
        view.setText(text());
        return view;
    }

    public void show() {
        final String text = text();
        KonyMain.runOnMainThread(() -> Toast.makeText(KonyMain.getAppContext(), text, Toast.LENGTH_SHORT).show());
    }

    private String text() {
        return String.valueOf(getTable("text"));
    }
}
