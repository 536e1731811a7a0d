/*
 * Delegates every calendar call unchanged to a Library built by WindowLibrary.create(). That
 * delegate lives in a static field that the first constructor call fills and all instances then
 * share.
 */
package com.solvavo.js.api;

import com.solvavo.api.WindowLibrary;
import com.solvavo.libintf.JSLibrary;
import com.solvavo.libintf.Library;

public final class CalendarLibrary extends JSLibrary{
	
	private static Library calendarLibrary;

	public CalendarLibrary() {
		
		// Later constructions reuse the existing delegate instead of creating another one.
		if( calendarLibrary == null ) calendarLibrary = WindowLibrary.create();
	}
	
	@Override
	public final String getNameSpace() {
		
		return "voltmx.ui.Calendar" ;
	}
	
	@Override
	public final Object[] execute ( String methodName , Object[] data ) {

		methodName = methodName.intern();
		return calendarLibrary.execute(methodName, data);
	}
}
