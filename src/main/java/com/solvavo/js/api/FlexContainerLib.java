/*
 * Forwards each execute call for voltmx.ui.FlexContainer to a library taken from WindowLibrary.
 * The first constructor call fetches it and stores it statically, so every later instance shares
 * it.
 */
package com.solvavo.js.api;

import com.solvavo.api.WindowLibrary;
import com.solvavo.libintf.JSLibrary;
import com.solvavo.libintf.Library;

public final class FlexContainerLib
extends JSLibrary {
    private static Library delegate;

    public FlexContainerLib() {
        // Once the static delegate is set, later constructors keep it and do not ask WindowLibrary
        // again.
        if (delegate != null) {
            return;
        }
        delegate = WindowLibrary.getFlexContainerLibrary();
    }

    @Override
    public final String getNameSpace() {
        return "voltmx.ui.FlexContainer";
    }

    @Override
    public final Object[] execute(String methodName, Object[] args) {
        return FlexContainerLib.delegate.execute(methodName.intern(), args);
    }
}
