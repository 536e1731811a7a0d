/*
 * Bridges app search and the script through one shared instance. A script sets callbacks and
 * suggestion rows through execute. The raise methods pass typed text and submitted queries to
 * those callbacks, and getDataCursor filters the stored rows into a suggestion cursor. The three
 * fields are volatile, and setData builds a complete new list before assigning it, so a reader on
 * another thread never sees a half-built list.
 */
package com.solvavo.search;

import android.app.SearchManager;
import android.database.Cursor;
import android.database.MatrixCursor;

import com.solvavo.libintf.JSLibrary;
import com.solvavo.vm.Function;
import com.solvavo.vm.LuaError;
import com.solvavo.vm.LuaNil;
import com.solvavo.vm.LuaTable;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

/**
 * Hands the app's search to the script: the typed text and the submitted query go to its callbacks,
 * and the suggestions come from the data the script sets (voltmx.search.setCallbacks, setData).
 */
public final class SearchDataAdapter extends JSLibrary {
    /**
     * Built eagerly and returned by getInstance, so script calls and the search UI share the same
     * callbacks and data.
     */
    private static final SearchDataAdapter instance = new SearchDataAdapter();
    /**
     * Columns in the order getDataCursor fills each row: id, text1, text2, extraData, then text1
     * again as the query column.
     */
    private static final String[] COLUMNS = {"_id", SearchManager.SUGGEST_COLUMN_TEXT_1,
            SearchManager.SUGGEST_COLUMN_TEXT_2, SearchManager.SUGGEST_COLUMN_INTENT_EXTRA_DATA,
            SearchManager.SUGGEST_COLUMN_QUERY};

    /**
     * Null until setCallbacks supplies a Function. The raise methods copy it into a local first,
     * so a concurrent setCallbacks cannot null it between the check and the call.
     */
    private volatile Function onTextChange;
    private volatile Function onDone;
    /**
     * Only ever replaced as a whole by setData and never changed in place, so getDataCursor can
     * iterate it while a new list is being set.
     */
    private volatile List<LuaTable> data = new ArrayList<>();

    public static SearchDataAdapter getInstance() {
        return instance;
    }

    @Override
    public final String getNameSpace() {
        return "voltmx.search";
    }

    /**
     * setCallbacks({onTextChange, onDone}) replaces both callbacks; setData([{text1, text2, extraData}])
     * replaces the suggestions. Other names return null.
     */
    @Override
    public final Object[] execute(String methodName, Object[] args) {
        // Both methods need a table as the first argument; any other method name skips all checks
        // and returns null.
        if (Objects.equals(methodName, "setCallbacks") || Objects.equals(methodName, "setData")) {
            // Missing arguments or a non-table first argument raise error code 100, which reaches
            // the script as an Error.
            if (args.length == 0 || !(args[0] instanceof LuaTable)) {
                throw new LuaError(100, "Error", "Invalid type of arguments for voltmx.search." + methodName + "()");
            }
            LuaTable table = (LuaTable) args[0];
            if (methodName.equals("setCallbacks")) {
                // An absent key reads as LuaNil.nil and fails the instanceof test, so
                // setCallbacks({}) clears both callbacks.
                onTextChange = table.getTable("onTextChange") instanceof Function ? (Function) table.getTable("onTextChange") : null;
                onDone = table.getTable("onDone") instanceof Function ? (Function) table.getTable("onDone") : null;
            } else {
                // Only the array part is read, and non-table elements are dropped, so
                // [{text1:'a'}, 5] keeps one row and map entries are ignored.
                List<LuaTable> rows = new ArrayList<>();
                for (Object row : table.list) {
                    if (row instanceof LuaTable) {
                        rows.add((LuaTable) row);
                    }
                }
                data = rows;
            }
        }
        return null;
    }

    public void raiseOnTextChangeCallback(String text) {
        Function callback = onTextChange;
        if (callback != null) {
            // A null text is passed as LuaNil.nil, which the script receives as null.
            callback.execute(new Object[]{text == null ? LuaNil.nil : text});
        }
    }

    public void raiseOnDoneCallback(String query, String extraData) {
        Function callback = onDone;
        if (callback != null) {
            callback.execute(new Object[]{query == null ? LuaNil.nil : query, extraData == null ? LuaNil.nil : extraData});
        }
    }

    /** The rows of the data whose text1 contains the text, ignoring case. */
    public Cursor getDataCursor(String text) {
        MatrixCursor cursor = new MatrixCursor(COLUMNS);
        // Null text becomes the empty string, which every string contains, so every row with a
        // text1 matches.
        String wanted = text == null ? "" : text.toLowerCase(Locale.ROOT);
        // Ids count only matching rows, so they run 0, 1, 2 in cursor order whatever each row's
        // position in data.
        int id = 0;
        for (LuaTable row : data) {
            // A missing text1 gives null and the row is skipped. A non-string value is matched by
            // its String.valueOf text, e.g. a number reads as "5.0".
            String text1 = string(row.getTable("text1"));
            if (text1 != null && text1.toLowerCase(Locale.ROOT).contains(wanted)) {
                cursor.addRow(new Object[]{id++, text1, string(row.getTable("text2")),
                        string(row.getTable("extraData")), text1});
            }
        }
        return cursor;
    }

    /**
     * LuaNil.nil becomes null in the cursor; every other value uses String.valueOf.
     */
    private static String string(Object value) {
        return value == LuaNil.nil ? null : String.valueOf(value);
    }
}
