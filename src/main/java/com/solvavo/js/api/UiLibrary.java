/*
 * Handles script calls with an empty namespace: alert display and dismissal go to a WindowLibrary
 * shared by all instances, while createAnimation and makeAffineTransform build objects here and
 * return them in one-element arrays. Unknown names return null.
 */
package com.solvavo.js.api;

import app.imaging.AnimationFactory;
import com.solvavo.android.KonyApplication;
import com.solvavo.api.WindowLibrary;
import com.solvavo.libintf.JSLibrary;
import com.solvavo.libintf.Library;
import com.solvavo.vm.LuaError;
import com.solvavo.vm.LuaTable;
import com.solvavo.vmintf.KonyJSVM;

import java.util.Objects;

/**
* This class delegates the library request to a
* specific library implementation.
*/
@SuppressWarnings("JavadocReference")
public final class UiLibrary extends JSLibrary{
	
	/**
	 * Holds reference to an underlying library implementation.
	 */
	private static Library delegate;
	
	/**
	 * Constructor
	 */
	public UiLibrary(){
		// The delegate is static, so only the first construction creates it and later instances
		// reuse it.
		if(delegate!=null)
			return;
		
		delegate=new WindowLibrary();
	}
	
	@Override
    public final String getNameSpace() {
		return "";
    }

	
	@Override
    public final Object[] execute(String name, Object[] args) {
		name=name.intern();
	    if (Objects.equals(name, "Alert")) {
	    	return delegate.execute("Alert", args);
	    }else if (Objects.equals(name, "createAnimation")) {
	    	KonyApplication.getKonyLoggerInstance().log(1, "JSUILib", "ENTER kony.ui.createAnimation");
	    	Object animationConfig=args.length > 0 ? args[0] : null;
	    	// Exactly one non-null argument is required; for example, two arguments or a null
	    	// config raise error code 900.
	    	if ((animationConfig == null) || (args.length != 1))
				throw new LuaError("Invalid parameters specified for widget createAnimation()", 900);
	    	// The config must be a LuaTable or the cast throws.
	    	Object animation=AnimationFactory.create((LuaTable)animationConfig);
	    	KonyApplication.getKonyLoggerInstance().log(1, "JSUILib", "EXIT kony.ui.createAnimation");
	    	return new Object[]{animation};
	    }else if (Objects.equals(name, "makeAffineTransform")) {
	    	KonyApplication.getKonyLoggerInstance().log(1, "JSUILib", "ENTER kony.ui.makeAffineTransform");
	    	// Creates a script-side AnimationTransform object with no constructor arguments.
	    	Object animationTransform=KonyJSVM.createJSObject("voltmx.ui.AnimationTransform", new Object[0]);
	    	KonyApplication.getKonyLoggerInstance().log(1, "JSUILib", "EXIT kony.ui.makeAffineTransform");
	    	return new Object[]{animationTransform};
	    }else if(Objects.equals(name, "dismissAlert")){
			return delegate.execute("dismissAlert", args);
		}
	    return null;
    }
}
