package com.solvavo.api.ui;

import android.widget.EditText;

import com.solvavo.android.KonyMain;
import com.solvavo.vm.LuaError;
import com.solvavo.vm.LuaTable;

/**
 * The peer of voltmx.ui.TextBox2: an editable text field with a cursor selection.
 */
public class TextboxWidget extends EditText {

    public TextboxWidget(LuaTable properties) {
        super(KonyMain.getActContext());
        Object text = properties.getTable("text");
        if (text instanceof String) {
            setText((String) text);
        }
    }

    /** args: the widget, the start, and the end (the start when absent), clamped to the text. */
    public void setSelection(Object[] args) {
        if (!(args[1] instanceof Double)) {
            throw new LuaError("Invalid number of arguments or invalid type of arguments to setSelection API ", 11001);
        }
        int length = getText().length();
        int start = Math.max(0, Math.min(length, ((Double) args[1]).intValue()));
        int end = args.length > 2 && args[2] instanceof Double
                ? Math.max(0, Math.min(length, ((Double) args[2]).intValue())) : start;
        setSelection(start, end);
    }

    /** {startIndex, endIndex} of the selection. */
    public Object getSelection() {
        LuaTable selection = new LuaTable();
        selection.setTable("startIndex", (double) getSelectionStart());
        selection.setTable("endIndex", (double) getSelectionEnd());
        return selection;
    }
}
