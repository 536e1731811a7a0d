package com.solvavo.api;

import com.solvavo.libintf.JSLibrary;

/**
 * The web widget library that CalendarLibraryFactory.getWebWidgetLibrary() hands out.
 */
final class ScriptBridge extends JSLibrary {

    @Override
    public final Object[] execute(String methodName, Object[] args) {
        return null;
    }
}
