package com.solvavo.search;

import android.database.Cursor;
import android.database.MatrixCursor;

import com.solvavo.vm.Function;

/**
 * Hands the app's search to the script: the typed text and the submitted query go to its callbacks.
 */
public final class SearchDataAdapter {
    private static final SearchDataAdapter instance = new SearchDataAdapter();

    private Function onTextChange;
    private Function onDone;

    public static SearchDataAdapter getInstance() {
        return instance;
    }

    public void raiseOnTextChangeCallback(String text) {
        if (onTextChange != null) {
            onTextChange.execute(new Object[]{text});
        }
    }

    public void raiseOnDoneCallback(String query, String extraData) {
        if (onDone != null) {
            onDone.execute(new Object[]{query, extraData});
        }
    }

    /** The suggestions for the text. */
    public Cursor getDataCursor(String text) {
        return new MatrixCursor(new String[]{"_id", "suggest_text_1"});
    }
}
