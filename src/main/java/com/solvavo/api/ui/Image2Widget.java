package com.solvavo.api.ui;

import android.widget.FrameLayout;
import android.widget.ImageView;

import com.solvavo.android.KonyMain;
import com.solvavo.vm.LuaTable;

/**
 * The peer of voltmx.ui.Image2: an image with overlay widgets laid over it.
 */
public class Image2Widget extends FrameLayout {

    public Image2Widget(LuaTable properties) {
        super(KonyMain.getActContext());
        addView(new ImageView(getContext()));
    }
}
