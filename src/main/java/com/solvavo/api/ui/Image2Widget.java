package com.solvavo.api.ui;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.solvavo.vm.LuaTable;

/**
 * The peer of voltmx.ui.Image2: an image with overlay widgets laid over it.
 */
public class Image2Widget extends LuaWidget {

    public Image2Widget(LuaTable properties) {
        super(properties);
    }

    @Override
    protected View createView(Context context) {
        FrameLayout view = new FrameLayout(context);
        view.addView(new ImageView(context));
        return view;
    }
}
