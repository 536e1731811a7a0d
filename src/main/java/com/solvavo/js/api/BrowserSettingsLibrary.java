/*
 * Exposes BrowserWidget's static safe-browsing settings to scripts. setSafeBrowsingWhitelist needs
 * exactly a table and a completion Function, and passes on the table's list.
 * getSafeBrowsingPrivacyPolicyUrl returns the URL in a one-element array.
 * setOnSafeBrowsingInitializedCallback registers a Function. Wrong arguments raise LuaError code
 * 11001.
 */
package com.solvavo.js.api;

import com.solvavo.api.ui.BrowserWidget;
import com.solvavo.libintf.JSLibrary;
import com.solvavo.vm.Function;
import com.solvavo.vm.LuaError;
import com.solvavo.vm.LuaTable;

import java.util.Objects;

public final class BrowserSettingsLibrary extends JSLibrary {
	
	@Override
	public final String getNameSpace() {
		
		return "voltmx.ui.BrowserSettings";
	}
	
	@Override
    public final Object[] execute(String methodName, Object[] data) {
		
		methodName = methodName.intern();
		if( Objects.equals(methodName, "setSafeBrowsingWhitelist") ) {
			
			if(data == null || data.length != 2 || !(data[0] instanceof LuaTable) || !(data[1] instanceof Function)){
				
				throw new LuaError( "Invalid number of arguments or invalid type of arguments to browser setttings setSafeBrowsingWhitelist() method", 11001 );
			}
			LuaTable whiteListTable = (LuaTable)data[0];
			// An empty list is skipped without error, and in that case the completion callback is
			// not handed to BrowserWidget.
			if(whiteListTable.list.size() > 0) {
				
				Function onCompletionCallback = (Function)data[1];
				BrowserWidget.setSafeBrowsingWhitelist(whiteListTable.list, onCompletionCallback);
			}
		}else if(Objects.equals(methodName, "getSafeBrowsingPrivacyPolicyUrl")){
			
			return new Object[] {BrowserWidget.getSafeBrowsingPrivacyPolicyUrl()};
		}else if(Objects.equals(methodName, "setOnSafeBrowsingInitializedCallback")){
			
			// Extra arguments after the Function are accepted and ignored, whereas the whitelist
			// call demands exactly two.
			if(data == null || data.length <= 0 || !(data[0] instanceof Function)){
				
				throw new LuaError( "Invalid number of arguments or invalid type of arguments to browser setttings setOnSafeBrowsingInitializedCallback() method", 11001 );
			}
			BrowserWidget.setOnSafeBrowsingInitializedCallback((Function)data[0]);
		}
		
		return null;
	}
}
