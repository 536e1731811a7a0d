/*
 * Android activity that keeps a static reference to its latest created instance and handles search
 * intents. A search query is saved to the recent-suggestions store under the provider's authority
 * and mode, then passed with its extra data to the SearchDataAdapter singleton. Any other intent
 * goes to the superclass.
 */
package com.ralrarel.mpaproduction;

import android.app.SearchManager;
import android.content.Intent;
import android.os.Bundle;
import android.provider.SearchRecentSuggestions;

import com.solvavo.android.KonyMain;
import com.solvavo.search.SearchDataAdapter;

public class MPAMobile  extends KonyMain{
	private static MPAMobile context;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Assigned before super.onCreate so getActivityContext already returns this instance while
		// the superclass is creating.
		context = this;

		super.onCreate(savedInstanceState);

	}
	/**
	 * Returns null until the first onCreate has run.
	 */
	public static MPAMobile getActivityContext()
	{
	    return context;
	}
	
    
        @Override
        public void onNewIntent(Intent intent)
        {
            if(Intent.ACTION_SEARCH.equals(intent.getAction()))
            {
                String query = intent.getStringExtra(SearchManager.QUERY);
                String extraData = intent.getStringExtra(SearchManager.EXTRA_DATA_KEY);

				SearchRecentSuggestions suggestions = new SearchRecentSuggestions(this,
						 MPAMobileSearchSuggestionProvider.AUTHORITY,
						 MPAMobileSearchSuggestionProvider.MODE);
				
				// extraData is stored as the entry's second line because the provider's mode
				// includes two-line storage.
				suggestions.saveRecentQuery(query, extraData);
                
                SearchDataAdapter.getInstance().raiseOnDoneCallback(query, extraData);
            }
            else
            {
                super.onNewIntent(intent);
            }
            
        }
		
	public int getAppSourceLocation() { 
		return 2; 
	}
}
