package com.solvavo.api.ui;

import com.solvavo.vm.LuaTable;

/**
 * The peer of new voltmx.ui.CordovaWebWidget({...}): the same WebView widget, its page bridge in
 * hybrid mode 2.
 */
public final class CordovaWebWidget extends BrowserWidget {
    public CordovaWebWidget(LuaTable properties) {
        super(properties);
    }
}
