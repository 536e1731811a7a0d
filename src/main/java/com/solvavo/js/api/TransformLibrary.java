package com.solvavo.js.api;

import app.imaging.AffineTransform;
import com.solvavo.android.KonyApplication;
import com.solvavo.api.util.CommonUtil;
import com.solvavo.libintf.JSLibrary;

import java.util.Objects;

/**
 * This class implements Transform library routines
 * such as rotate, scale and translate.
 */
@SuppressWarnings("JavadocReference")
public final class TransformLibrary extends JSLibrary{
	
	/**
	 * Defines the method names that are supported by this library.
	 */
	private static final String[] methodNames=new String[]{
		"rotate","scale","translate", "rotate3D", "setPerspective"};
	
	/**
	 * Constructor
	 */
	public TransformLibrary(){
		
	}

	/**
	 * Returns method names that are supported by this library.
	 * 
	 * @return array of strings. Each string holds a method name.
	 * 
	 * @see com.solvavo.libintf.Library#getMethods()
	 */
	@Override
    public final String[] getMethods() {
	    return methodNames;
    }

	/**
	 * Returns name space that this library implements: "voltmx.transform".
	 * 
	 * @return a string denoting name space
	 * 
	 * @see com.solvavo.libintf.Library#getNameSpace()
	 */
	@Override
    public final String getNameSpace() {
	    return "voltmx.transform";
    }

	/**
	 * Handles a method identified by its name with a specified arguments.
	 * 
	 * @param name method name
	 * @param args array of arguments, the first one being the transform
	 * @return a result
	 * 
	 * @see com.solvavo.libintf.Library#execute(String, Object[])
	 */
	@Override
    public final Object[] execute(String name, Object[] args) {
		// An empty argument array or a null first argument makes every method a no-op returning
		// null.
		AffineTransform transform=(AffineTransform) (args.length > 0 ? args[0] : null);
		
		if(transform==null)
			return null;
		
		name=name.intern();
		
	    // Method arguments follow the transform: rotate takes one, and scale and translate take
	    // two.
	    if (Objects.equals(name, "rotate")) {
	    	KonyApplication.getKonyLoggerInstance().log(1, "JSTransformLib", "ENTER kony.ui.makeAffineTransform rotate");
	    	transform.rotate(args[1]);
	    	KonyApplication.getKonyLoggerInstance().log(1, "JSTransformLib", "EXIT kony.ui.makeAffineTransform rotate");
	    }else if (Objects.equals(name, "scale")) {
	    	KonyApplication.getKonyLoggerInstance().log(1, "JSTransformLib", "ENTER kony.ui.makeAffineTransform scale");
	    	transform.scale(args[1], args[2]);
	    	KonyApplication.getKonyLoggerInstance().log(1, "JSTransformLib", "EXIT kony.ui.makeAffineTransform scale");
	    }else if (Objects.equals(name, "translate")) {
	    	KonyApplication.getKonyLoggerInstance().log(1, "JSTransformLib", "ENTER kony.ui.makeAffineTransform translate");
	    	transform.translate(args[1], args[2]);
	    	KonyApplication.getKonyLoggerInstance().log(1, "JSTransformLib", "EXIT kony.ui.makeAffineTransform translate");
	    }else if (Objects.equals(name, "setPerspective")) {
	    	KonyApplication.getKonyLoggerInstance().log(1, "JSTransformLib", "ENTER kony.ui.makeAffineTransform setperspective");
	    	// The converted value is cast to Double and narrowed to float; a result of another
	    	// type fails the cast.
	    	transform.perspective = ((Double) CommonUtil.convertToType(args[1], 1)).floatValue();
	    	KonyApplication.getKonyLoggerInstance().log(1, "JSTransformLib", "EXIT kony.ui.makeAffineTransform setperspective");
	    }else if (Objects.equals(name, "rotate3D")) {
	    	KonyApplication.getKonyLoggerInstance().log(1, "JSTransformLib", "ENTER kony.ui.makeAffineTransform rotate3D");
			// Set before the axis checks, so the transform is marked 3D even when no axis is
			// selected.
			transform.is3D = true;
	    	float initialvalue=(float)1.0;
	    	float rx=((Double) CommonUtil.convertToType(args[2], 1)).floatValue();
	    	float ry=((Double) CommonUtil.convertToType(args[3], 1)).floatValue();
	    	float rz=((Double) CommonUtil.convertToType(args[4], 1)).floatValue();
	    	// Argument order is angle, then the x, y and z axis flags.
	    	float deg=((Double) CommonUtil.convertToType(args[1], 1)).floatValue();
	    	// Each flag of 1.0 or more selects its axis, and every selected axis gets the same
	    	// angle. For example, rotate3D(45, 1, 0, 1) sets rotateX and rotateZ to 45 and leaves
	    	// rotateY unchanged.
	    	if(rx>=initialvalue){
	    		transform.rotateX = deg;
	    	}
	    	if(ry>=initialvalue){
	    		transform.rotateY = deg;
	    	}
	    	if(rz>=initialvalue){
	    		transform.rotateZ = deg;
	    	}
	        KonyApplication.getKonyLoggerInstance().log(1, "JSTransformLib", "EXIT kony.ui.makeAffineTransform rotate3D");
	    }
	    // Every method changes the transform in place and returns null; unknown names do nothing.
	    return null;
    }
	
	
	@Override
	public final Object createInstance(Object[] args, long refId) {
		// Constructor arguments are ignored; the new transform is tied only to refId.
		return new AffineTransform(refId);
	}
}
