/*
 * Serves the voltmx.types namespace for RawBytes values. createInstance wraps script arguments in
 * a new RawBytes. execute takes a RawBytes as its first argument and runs readAsText,
 * getResourcePath, clear, getContentType or clone on it. getMethods lists only readAsText and
 * getResourcePath.
 */
package com.solvavo.js.api;

import com.solvavo.android.KonyApplication;
import com.solvavo.api.io.RawBytes;
import com.solvavo.libintf.JSLibrary;

public final class RawBytesLib extends JSLibrary
{
	private static final String[] methodNames = {"readAsText", "getResourcePath"};
	
	@Override
	public final String[] getMethods()
	{
		return methodNames;
	}
	
	@Override
	public final String getNameSpace()
	{
		return "voltmx.types";
	}
	
	@Override
	public final Object[] execute(String methodName, Object[] parameters)
	{
		Object retVal = null;
		KonyApplication.getKonyLoggerInstance().log(1, "JSRawBytesLib", " ENTER kony.types.rawbytes." + methodName);		
		RawBytes bytes = (RawBytes)(parameters.length > 0 ? parameters[0] : null);
		// With no arguments or a null first argument nothing runs and null is returned.
		if(bytes != null)
		{
			switch (methodName.intern()) {
			case "readAsText":
				retVal = bytes.readAsText();
				KonyApplication.getKonyLoggerInstance().log(1, "JSRawBytesLib", " EXIT kony.types.rawbytes." + methodName);
				break;
			case "getResourcePath":
				retVal = bytes.getResourcePath();
				KonyApplication.getKonyLoggerInstance().log(1, "JSRawBytesLib", " EXIT kony.types.rawbytes." + methodName);
				break;
			case "clear":
				bytes.clear();
				break;
			case "getContentType":
				retVal = bytes.getContentType();
				KonyApplication.getKonyLoggerInstance().log(1, "JSRawBytesLib", " EXIT kony.types.rawbytes." + methodName);
				break;
			case "clone":
				retVal = bytes.cloneBytes();
				KonyApplication.getKonyLoggerInstance().log(1, "JSRawBytesLib", " EXIT kony.types.rawbytes." + methodName);
				break;
			}
		}
		// A null result, as from clear, becomes no return values rather than a one-element array
		// holding null.
		return retVal != null ? new Object[]{retVal} : null;
	}
	
	@Override
	public final Object createInstance(Object parameters[], long iTid)
	{
		RawBytes retVal = null;
		if(parameters.length > 1)
		{
			Object secArg = parameters[1];
			// Options may arrive from script as a Double, which is truncated (2.9 becomes 2), or
			// as an Integer.
			int options = secArg instanceof Double ? ((Double)secArg).intValue() : (Integer)secArg;
			retVal = new RawBytes(parameters[0], options, iTid);
		}
		else
		{
			// Without a second argument the constructor without options is used; the thread id is
			// passed through in both cases.
			retVal = new RawBytes(parameters[0], iTid);
		}
		return retVal;
	}
}
