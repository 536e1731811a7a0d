/*
 * Forwards each execute call for voltmx.ui.form to the form library from WindowLibrary. The first
 * constructor call stores it statically, and all later instances share it.
 */
package com.solvavo.js.api;

import com.solvavo.api.WindowLibrary;
import com.solvavo.libintf.JSLibrary;
import com.solvavo.libintf.Library;

public final class FormLib extends JSLibrary {
    private static Library delegate;

    public FormLib() {
        // A delegate that is already set is kept, so WindowLibrary.getFormLibrary is asked only
        // while it is still null.
        if (delegate != null) {
            return;
        }
        delegate = WindowLibrary.getFormLibrary();
    }

    @Override
    public final String getNameSpace() {
        return "voltmx.ui.form";
    }

    @Override
    public final Object[] execute(String methodName, Object[] args) {
        return FormLib.delegate.execute(methodName.intern(), args);
    }
}
