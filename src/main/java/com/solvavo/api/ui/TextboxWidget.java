package com.solvavo.api.ui;

import android.content.Context;
import android.view.View;
import android.widget.EditText;

import com.solvavo.vm.LuaError;
import com.solvavo.vm.LuaTable;

/**
 * The peer of voltmx.ui.TextBox2: an editable text field with a cursor selection.
 */
public class TextboxWidget extends LuaWidget {

    public TextboxWidget(LuaTable properties) {
        super(properties);
    }

    @Override
    protected View createView(Context context) {
        EditText view = new EditText(context);
        Object text = getTable("text");
        if (text instanceof String) {
            view.setText((String) text);
        }
        return view;
    }

    /** args: the widget, the start, and the end (the start when absent), clamped to the text. */
    public void setSelection(Object[] args) {
        if (!(args[1] instanceof Double)) {
            throw new LuaError("Invalid number of arguments or invalid type of arguments to setSelection API ", 11001);
        }
        EditText view = (EditText) getWidget();
        int length = view.getText().length();
        int start = Math.max(0, Math.min(length, ((Double) args[1]).intValue()));
        int end = args.length > 2 && args[2] instanceof Double
                ? Math.max(0, Math.min(length, ((Double) args[2]).intValue())) : start;
        view.setSelection(start, end);
    }

    /** {startIndex, endIndex} of the selection. */
    public Object getSelection() {
        LuaTable selection = new LuaTable();
        EditText view = (EditText) getWidget();
        selection.setTable("startIndex", (double) view.getSelectionStart());
        selection.setTable("endIndex", (double) view.getSelectionEnd());
        return selection;
    }
}
