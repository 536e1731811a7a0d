package com.solvavo.hybrid;

import com.solvavo.api.ui.BrowserWidget;
import com.solvavo.vm.LuaTable;

/** Calls the named function of the widget's page with the table's items as its arguments. */
final class BrowserFunctionTask implements Runnable {
    private final LuaTable args;
    private final String function;
    private final BrowserWidget widget;

    BrowserFunctionTask(LuaTable args, String function, BrowserWidget widget) {
        this.args = args;
        this.function = function;
        this.widget = widget;
    }

    @Override
    public final void run() {
        widget.evaluateJavaScriptAsync(function + "(" + HybridLuaBridge.toArgumentString(args) + ")", null);
    }
}
