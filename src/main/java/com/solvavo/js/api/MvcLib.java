/*
 * Maps _kony.mvc calls onto the form library and registers app-level widgets. showForm and
 * destroyForm pass their arguments unchanged to the form library's show and destroy functions and
 * return its result. setAppLevelWidget reads a parameter table, picks slot one or two from its
 * type field and stores the container in a static KonyMain field. It flags the container as an
 * app-level widget and reports the outcome as a status number in a one-element array. Other names
 * return null.
 */
package com.solvavo.js.api;

import com.solvavo.android.KonyApplication;
import com.solvavo.android.KonyMain;
import com.solvavo.api.WindowLibrary;
import com.solvavo.api.util.CommonUtil;
import com.solvavo.libintf.JSLibrary;
import com.solvavo.libintf.Library;
import com.solvavo.vm.LuaError;
import com.solvavo.vm.LuaTable;

import java.util.Objects;

import app.imaging.WidgetContainer;

public final class MvcLib extends JSLibrary
{
	/**
	 * Static, but reassigned by every constructor call, so every instance uses the form library
	 * fetched by the most recent MvcLib construction.
	 */
	private static Library coreLibrary;

	public MvcLib()
	{
		coreLibrary = WindowLibrary.getFormLibrary();
	}

	public final String getNameSpace()
	{
		return "_kony.mvc";
	}

	public final Object[] execute(String functionName, Object[] args)
	{
		Object[] returnValues = null;
		functionName = functionName.intern();
		
		if (Objects.equals(functionName,"showForm")) {
			returnValues = coreLibrary.execute("show", args);
		} else if (Objects.equals(functionName,"destroyForm")) {
			returnValues = coreLibrary.execute("destroy", args);
		} else if (Objects.equals(functionName,"setAppLevelWidget")) {
			/*
			 * The setAppLevelWidget parameter table has the following structure...
			 * 
			 * {container:<container>,type:1}
			 * 
			 * A type of 1 sets the type one app level widget; any other type (2 when missing)
			 * sets the type two app level widget.
			 */
			KonyApplication.getKonyLoggerInstance().log(1, "StandardLib", "ENTER kony.application.setAppLevelWidget");			
			// No arguments gives status 8001, and a first argument that is not a table gives
			// status 8002.
			if(args.length > 0) {				
				if(args[0] instanceof LuaTable){
					LuaTable parameter = (LuaTable)args[0];
					// The converted Double is truncated, so a type of 1.7 becomes 1 and selects
					// slot one.
					int type = ((Double) CommonUtil.convertToTypeOrDefault(parameter.getTable("type"), 1,
										new Double(2))).intValue();
					
					if(type == 1){
						Object container = parameter.getTable("container");
						if(container instanceof WidgetContainer){
							KonyMain.typeOneAppLevelWidget = (WidgetContainer)container;
							//Flag this container as an app level widget.
							KonyMain.typeOneAppLevelWidget.setIsFromAppLevelWidget(true);
							// Status 8000 reports success for either slot.
							returnValues = new Object[]{8000};
						}else{
							KonyApplication.getKonyLoggerInstance().log(2, "StandardLib", "Invalid arguments for kony.application.setAppLevelWidget");
							// An invalid container returns status 8003 for type 1, while the
							// slot-two branch below throws LuaError code 101 instead.
							returnValues = new Object[]{8003};
						}
					}else{
						Object container = parameter.getTable("container");
						if(container instanceof WidgetContainer) {
							KonyMain.typeTwoAppLevelWidget = (WidgetContainer)container;
							//Flag this container as an app level widget.
							KonyMain.typeTwoAppLevelWidget.setIsFromAppLevelWidget(true);
							returnValues = new Object[]{8000};
						} else {
							KonyApplication.getKonyLoggerInstance().log(2, "StandardLib", "Invalid arguments for kony.application.setAppLevelWidget");
							throw new LuaError(101, "Error", "Invalid arguments for kony.application.setAppLevelWidget");
						}
					}
					
				}else{
					KonyApplication.getKonyLoggerInstance().log(2, "StandardLib", "Invalid type of arguments for kony.application.setAppLevelWidget");
					returnValues = new Object[]{8002};
				}
			}else{
				KonyApplication.getKonyLoggerInstance().log(2, "StandardLib", "Invalid arguments for kony.application.setAppLevelWidget");
				returnValues = new Object[]{8001};
			}
			
			KonyApplication.getKonyLoggerInstance().log(1, "StandardLib", "EXIT kony.application.setAppLevelWidget");
		}
		return returnValues;
	}
}
