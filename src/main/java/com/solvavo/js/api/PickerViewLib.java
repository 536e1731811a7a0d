/*
 * Forwards every voltmx.ui.PickerView call to the picker library fetched once from WindowLibrary
 * and cached in a static field shared by all instances.
 */
package com.solvavo.js.api;

import com.solvavo.api.WindowLibrary;
import com.solvavo.libintf.JSLibrary;
import com.solvavo.libintf.Library;

public final class PickerViewLib extends JSLibrary {

	private static Library pickerLibrary = null;

	public PickerViewLib() {
		// Later constructions reuse the library fetched by the first.
		if (pickerLibrary != null)
			return;
		pickerLibrary = WindowLibrary.getPickerViewLibrary();
	}

	@Override
	public String getNameSpace() {
		return "voltmx.ui.PickerView";
	}

	@Override
	public Object[] execute(String methodName, Object[] parameters) {
		methodName = methodName.intern();
		return pickerLibrary.execute(methodName, parameters);
	}
}
