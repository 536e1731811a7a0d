package com.solvavo.api;

import com.solvavo.libintf.JSLibrary;

/**
 * The generic widget library that CalendarLibraryFactory.create() hands out (Calendar, Image2, DataGrid,
 * PickerView).
 */
final class WidgetLibrary extends JSLibrary {

    @Override
    public final Object[] execute(String methodName, Object[] args) {
        return null;
    }
}
