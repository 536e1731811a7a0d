package com.solvavo.api.ui;

import android.widget.FrameLayout;

import com.solvavo.android.KonyMain;
import com.solvavo.vm.LuaTable;

/**
 * The peer of voltmx.ui.NativeContainer: a view group that native code fills.
 */
public class NativeContainer extends FrameLayout {

    public NativeContainer(LuaTable properties) {
        super(KonyMain.getActContext());
    }

    public Object[] getContainerView() {
        return new Object[]{this};
    }
}
