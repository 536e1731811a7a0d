/*
 * Forwards every data-grid call to one library object fetched from WindowLibrary, which all
 * instances share through a static field.
 */
package com.solvavo.js.api;

import com.solvavo.api.WindowLibrary;
import com.solvavo.libintf.JSLibrary;
import com.solvavo.libintf.Library;

public final class DataGridLib extends JSLibrary {
    private static Library delegate;
    
    /**
     * Only the first construction fetches the delegate; later instances keep the object already
     * stored.
     */
    public DataGridLib(){
    	if(delegate != null){
    		return;
    	}
    	delegate = WindowLibrary.getDataGridLibrary();        
    }

    @Override
    public final String getNameSpace()
    {
        return "voltmx.ui.DataGrid";
    }

    @Override
    public final Object[] execute(String name, Object[] args)
    {
        // The name is interned and passed on with the arguments unchanged; any result or exception
        // comes from the delegate.
        String methodName = name.intern();
       return delegate.execute(methodName, args);
    }
}
