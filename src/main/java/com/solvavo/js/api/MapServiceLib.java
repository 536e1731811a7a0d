/*
 * Serves the voltmx.map namespace by matching the function name and calling the matching
 * MapLibrary method with the unchanged argument array. searchRoutes and decode are static calls,
 * while containsLocation and distanceBetween go through the MapLibrary singleton. Each recognised
 * call is logged at level 1 before and after it runs.
 */
package com.solvavo.js.api;

import com.solvavo.android.KonyApplication;
import com.solvavo.libintf.JSLibrary;

import java.util.Objects;

import app.imaging.MapLibrary;

public final class MapServiceLib extends JSLibrary
{
	public static boolean initialized = false;
	public MapServiceLib()
	{
	}

	@Override
	public final String getNameSpace()
	{
		return "voltmx.map";
	}

	@Override
	public final Object[] execute(String functionName, Object[] args) {
		Object[] returnValues = null;
		KonyApplication.getKonyLoggerInstance().log(1, "JSMapServiceLib", " ENTER voltmx.map."+functionName);
		// A null function name throws NullPointerException here, before any branch is tried.
		functionName = functionName.intern();
		if (Objects.equals(functionName, "searchRoutes")) {
			// searchRoutes gives the script no value; it returns null right after the exit log.
			MapLibrary.searchRoutes(args);
			KonyApplication.getKonyLoggerInstance().log(1, "JSMapServiceLib", " EXIT voltmx.map."+functionName);
			return null;
		}
		else if(Objects.equals(functionName, "containsLocation")) {
			// Single results go back to the script wrapped in a one-element array.
			returnValues = new Object[1];
			returnValues[0] = MapLibrary.getInstance().containsLocation(args);
			KonyApplication.getKonyLoggerInstance().log(1, "JSMapServiceLib", " EXIT voltmx.map."+functionName);
	        return returnValues;
		}
		else if(Objects.equals(functionName, "decode")) {
            returnValues = new Object[1];
            returnValues[0] = MapLibrary.decode(args);
            KonyApplication.getKonyLoggerInstance().log(1, "JSMapServiceLib", " EXIT voltmx.map."+functionName);
            return returnValues;
        }
        else if(Objects.equals(functionName, "distanceBetween")) {
            returnValues = new Object[1];
            returnValues[0] = MapLibrary.getInstance().distanceBetween(args);
            KonyApplication.getKonyLoggerInstance().log(1, "JSMapServiceLib", " EXIT voltmx.map."+functionName);
            return returnValues;
        }
		// An unrecognised name gets only the entry log and returns null, with no error.
		return null;
	}
}
