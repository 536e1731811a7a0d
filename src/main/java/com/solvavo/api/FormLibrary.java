package com.solvavo.api;

import com.solvavo.libintf.JSLibrary;

/**
 * The form library that CalendarLibraryFactory.getFormLibrary() hands to voltmx.ui.form and _kony.mvc.
 */
final class FormLibrary extends JSLibrary {

    @Override
    public final Object[] execute(String methodName, Object[] args) {
        return null;
    }
}
