/*
 * Serves voltmx.ui.NativeContainer. Only getContainerView is handled: it returns the array
 * produced by the NativeContainer passed in args[0]. Any other name returns null.
 */
package com.solvavo.js.api;

import com.solvavo.android.KonyApplication;
import com.solvavo.api.ui.NativeContainer;
import com.solvavo.libintf.JSLibrary;

import java.util.Objects;

public final class NativeContainerLib extends JSLibrary
{
	private Object[] cachedArgs = null;

	public NativeContainerLib()
	{
		super();
	}

	public final String getNameSpace()
	{
		return "voltmx.ui.NativeContainer";
	}

	public final Object[] execute(String functionName, Object[] args)
	{
		functionName = functionName.intern();
		Object[] nativeReturns = null;
		if (Objects.equals(functionName, "getContainerView")) 
		{
		    KonyApplication.getKonyLoggerInstance().log(0, "JSNativeContainerLib", "Executing getContainerView method");
			// args[0] is cast without a check, so it must be the container widget.
			NativeContainer container = (NativeContainer) args[0];
			nativeReturns = container.getContainerView();
		}
		return nativeReturns;

	}
}
