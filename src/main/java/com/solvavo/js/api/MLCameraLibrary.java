/*
 * Forwards script calls to an MLCameraWidget passed as args[0]: attaching an ImageClassifier,
 * starting detection and stopping it. Every matched method returns null, and an unknown name
 * raises error 108.
 */
package com.solvavo.js.api;

import com.solvavo.libintf.JSLibrary;
import com.solvavo.vm.LuaError;

import app.imaging.ImageClassifier;
import app.imaging.MLCameraWidget;

public final class MLCameraLibrary extends JSLibrary {

	private String TAG = "JSMLCameraLib";
	/**
	 * Names exposed to scripts; each must match a case label in execute.
	 */
	private String[] methodNames = {"setImageClassifier","startDetection","stopDetection"};
	@Override
	public final Object[] execute(String methodName, Object[] args) {
		switch(methodName.intern()){
			// The widget is always args[0]. setImageClassifier also needs an ImageClassifier in
			// args[1], or it raises code 101.
			case "setImageClassifier":
				if(args.length > 1 && args[1] instanceof ImageClassifier ){
					((MLCameraWidget)args[0]).setImageClassifier(((ImageClassifier)args[1]));
				}else{
					throw new LuaError(101, "Error", "Invalid type of value  passed to ImageClassifier param");
				}
			break;
			
			case "startDetection":
				((MLCameraWidget)args[0]).startDetection();
			break;
			
			case "stopDetection":
				((MLCameraWidget)args[0]).stopDetection();
			break;
			
			default:
				// Any name other than the three above raises error 108.
				throw new LuaError("MLCamera widget has no such method", 108);
		}
		return null;
	}

	@Override
	public final String[] getMethods() {
		return methodNames;
	}

	@Override
	public final String getNameSpace() {
		return "voltmx.ui.ml.MLCamera";
	}
	
	 
}
