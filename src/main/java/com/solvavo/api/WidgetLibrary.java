package com.solvavo.api;

import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.solvavo.api.ui.BlockingRunnable;
import com.solvavo.api.ui.LuaWidget;
import com.solvavo.libintf.Library;
import com.solvavo.vm.LuaTable;

import java.util.Objects;

/**
 * The generic widget library that WindowLibrary.create() gives: every call runs on the
 * main thread, and the caller waits for its result. Only the overlay methods of Image2 act; other
 * names give null.
 */
final class WidgetLibrary implements Library {
    Object[] lastResult = null;

    @Override
    public final Object[] execute(String methodName, Object[] args) {
        if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
            return dispatchMethod(methodName, args);
        }
        BlockingRunnable task = new BlockingRunnable(new WidgetDispatchTask(this, methodName, args));
        new Handler(Looper.getMainLooper()).post(task);
        task.waitForCompletion();
        return lastResult;
    }

    /** args[0] is the Image2 widget, args[1] the list of overlay widgets. */
    final Object[] dispatchMethod(String methodName, Object[] args) {
        if (args == null || args.length < 2 || !(args[0] instanceof LuaWidget) || !(args[1] instanceof LuaTable)) {
            return null;
        }
        ViewGroup image = (ViewGroup) ((LuaWidget) args[0]).getWidget();
        for (Object widget : ((LuaTable) args[1]).list) {
            if (!(widget instanceof LuaWidget)) {
                continue;
            }
            View view = ((LuaWidget) widget).getWidget();
            if (Objects.equals(methodName, "addOverlayWidgets") && view.getParent() == null) {
                image.addView(view);
            } else if (Objects.equals(methodName, "removeOverlayWidgets") && view.getParent() == image) {
                image.removeView(view);
            }
        }
        return null;
    }

    @Override
    public final Object[] execute(int methodId, Object[] args) {
        return new Object[0];
    }

    @Override
    public final String getNameSpace() {
        return "widget";
    }

    @Override
    public final String[] getMethods() {
        return null;
    }
}
