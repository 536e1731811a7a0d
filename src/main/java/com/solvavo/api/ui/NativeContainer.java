package com.solvavo.api.ui;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

import com.solvavo.vm.LuaTable;

/**
 * The peer of voltmx.ui.NativeContainer: a view group that native code fills.
 */
public class NativeContainer extends LuaWidget {

    public NativeContainer(LuaTable properties) {
        super(properties);
    }

    @Override
    protected View createView(Context context) {
        return new FrameLayout(context);
    }

    public Object[] getContainerView() {
        return new Object[]{getWidget()};
    }
}
