/*
 * Forwards script calls on a bottom sheet to the BottomSheetController in the first argument slot.
 * show, dismiss and destroy need only that slot, while setState passes the second slot through
 * unchecked, so it needs at least two. Arguments are cast without type checks, so a wrong first
 * argument raises ClassCastException. Every call returns null.
 */
package com.solvavo.js.api;

import com.solvavo.api.ui.BottomSheetController;
import com.solvavo.libintf.JSLibrary;

import java.util.Objects;

public final class BottomSheetLibrary extends JSLibrary {
	
	@Override
	public final String[] getMethods() {
		return methodNames;
	}
	
	@Override
	public final String getNameSpace() {
		return "voltmx.ui.BottomSheet";
	}
	
	@Override
	public final Object[] execute(String methodName, Object[] data) {
		
		methodName = methodName.intern();
		if( Objects.equals(methodName, "show") )  ((BottomSheetController)data[0]).show();
		else if( Objects.equals(methodName, "setState") )  ((BottomSheetController)data[0]).setState( data[1] );
		else if( Objects.equals(methodName, "dismiss") )  ((BottomSheetController)data[0]).dismiss();
		else if( Objects.equals(methodName, "destroy") )  ((BottomSheetController)data[0]).destroy();
		
		return null;
	}
	
	/*	Private Data	*/
	private static String[] methodNames = new String[] {
			
			"show",
			"setState",
			"setLayout",
			"dismiss",
			"destroy"
	};
}
