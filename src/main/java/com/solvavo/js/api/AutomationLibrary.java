/*
 * Handles automation calls from scripts by reading or writing settings on the application's
 * automation VM. setIPAddress stores a string in a VM field that getIPAddress later returns, and
 * enableJSDebuggingInAutomationContext forwards a Boolean flag. Calls whose arguments do not match
 * the expected count and type do nothing, and every path except getIPAddress returns null.
 */
package com.solvavo.js.api;

import com.solvavo.android.KonyApplication;
import com.solvavo.android.KonyMain;
import com.solvavo.libintf.JSLibrary;
import com.solvavo.vm.LuaNil;

import java.util.Objects;

public final class AutomationLibrary extends JSLibrary {
	
	@Override
	public final String getNameSpace() { return "voltmx.automation"; }
	
	@Override
	public final Object[] execute( String methodName, Object[] data ) {
		
		methodName = methodName.intern();
		if( Objects.equals(methodName, "start") ) {
			
			boolean b = KonyMain.db;
		} else if( Objects.equals(methodName, "startAutomationClient") ) {

			if( data.length >= 2 && data[0] != LuaNil.nil && data[0] instanceof String &&
			data[1] != LuaNil.nil && data[1] instanceof Double) {
				
				boolean b = KonyMain.db;
			}			
		}else if(Objects.equals(methodName, "setIPAddress")){
			
			// Only a single String argument is accepted; any other shape leaves the stored address
			// unchanged.
			if(data.length == 1 && data[0] instanceof String){			
				KonyApplication.getKonyAutomationVM().ipAddress = (String)data[0];
			}
		}else if(Objects.equals(methodName, "getIPAddress")){
			
			// Returns whatever the VM field currently holds, wrapped in a one-element array.
			return new Object[]{KonyApplication.getKonyAutomationVM().ipAddress};
		}else if(Objects.equals(methodName, "enableJSDebuggingInAutomationContext")){
			if(data.length == 1 && data[0] instanceof Boolean){
				KonyApplication.getKonyAutomationVM().setJSDebuggingEnabled((Boolean)data[0]);
			}
		}
		
		return null;
	}
}
