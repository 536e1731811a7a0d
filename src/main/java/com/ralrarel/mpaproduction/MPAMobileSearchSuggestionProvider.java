/*
 * Suggestion provider for the search box. Empty input returns recent queries from the platform's
 * recent-suggestions store. Typed text goes to the SearchDataAdapter singleton, which is told of
 * the change and supplies the result cursor. MPAMobile saves queries using this class's AUTHORITY
 * and MODE.
 */
package com.ralrarel.mpaproduction;

import android.content.SearchRecentSuggestionsProvider;
import android.database.Cursor;
import android.net.Uri;

import com.solvavo.search.SearchDataAdapter;

public class MPAMobileSearchSuggestionProvider extends SearchRecentSuggestionsProvider
{

    public final static String AUTHORITY = "com.ralrarel.mpaproduction.MPAMobileSuggestionProvider";

    /**
     * Records queries and keeps a second text line with each saved entry.
     */
    public final static int MODE = DATABASE_MODE_QUERIES + DATABASE_MODE_2LINES;

    /**
     * Fetched on the first non-empty query and reused after that.
     */
    private SearchDataAdapter mSearchAdapter = null;

    public MPAMobileSearchSuggestionProvider()
    {
        // These values must match the ones MPAMobile passes to SearchRecentSuggestions, or saved
        // queries won't be found here.
        setupSuggestions(AUTHORITY, MODE);

    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder)
    {
        Cursor cursor = null;

        // No arguments or an empty first argument means no typed text yet, so the stored recent
        // queries are returned; any other text goes to the search adapter.
        if(null == selectionArgs || selectionArgs[0].equals(""))
        {
            // A null argument array becomes one empty string, so the superclass still gets a
            // selection argument.
            cursor = super.query(uri, projection, selection, null == selectionArgs ? new String[]{""} : selectionArgs, sortOrder);
        }
        else
        {
            if(null == mSearchAdapter)
            {
                mSearchAdapter = SearchDataAdapter.getInstance();
            }

            // The adapter is told about the new text before its cursor for that text is requested.
            mSearchAdapter.raiseOnTextChangeCallback(selectionArgs[0]);

            cursor = mSearchAdapter.getDataCursor(selectionArgs[0]);
        }

        return cursor;
    }

}
