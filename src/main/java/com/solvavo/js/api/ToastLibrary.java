/*
 * Script library under the voltmx.ui.Toast namespace whose single method, show, displays the
 * widget passed to it.
 */
package com.solvavo.js.api;

import com.solvavo.api.ui.ToastWidget;
import com.solvavo.libintf.JSLibrary;

import java.util.Objects;

public final class ToastLibrary extends JSLibrary{

	private static String[] methodNames=new String[]{"show"};
	
	/**
	 * Constructor 
	 */
	public ToastLibrary(){
		
	}
	
	@Override
	public final String[] getMethods() {
		return methodNames;
	}

	@Override
	public final String getNameSpace() {
		return "voltmx.ui.Toast";
	}

	@Override
	public final Object[] execute(String name, Object[] args) {
		if (Objects.equals(name.intern(), "show")) {
			// The first argument must be a ToastWidget or the cast throws; other method names are
			// ignored.
			ToastWidget toast=(ToastWidget)args[0];
			toast.show();
		}
		return null;
	}
}
