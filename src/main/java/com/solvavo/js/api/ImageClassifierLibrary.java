/*
 * Lets scripts create an image classifier from a config table and then call recognizeImage or
 * releaseResource on it. createInstance validates the config and picks the classifier class from
 * its "modelType" key. execute expects that instance back as args[0]; it logs and returns null
 * when the instance is absent. execute never returns a value, so any recognition result does not
 * come back through this method.
 */
package com.solvavo.js.api;

import app.imaging.ImageClassifier;
import app.imaging.QuantizedImageClassifier;
import app.imaging.FloatImageClassifier;

import com.solvavo.android.KonyApplication;
import com.solvavo.api.io.RawBytes;
import com.solvavo.api.util.CommonUtil;
import com.solvavo.libintf.JSLibrary;
import com.solvavo.vm.LuaError;
import com.solvavo.vm.LuaTable;

import java.util.Hashtable;

public final class  ImageClassifierLibrary extends JSLibrary {

	/**
	 * Names exposed to scripts; each must match a case label in execute.
	 */
	private String[] methodNames = {"recognizeImage","releaseResource"};
	
	@Override
	public final String[] getMethods(){
		return methodNames;
	}

	
	@Override
	public final Object[] execute(String methodName, Object[] args) {
		ImageClassifier imageClassifier = null;
		// With no arguments, or a null first argument, the classifier stays null and is handled by
		// the check below.
		if (args != null && args.length != 0) {
			// A non-null first argument that is not an ImageClassifier fails here with
			// ClassCastException.
			imageClassifier = (ImageClassifier) args[0];
		}
		
		if(imageClassifier == null){
			KonyApplication.getKonyLoggerInstance().log(1, "JSImageClassifierLib",
					"KonyImageClassifier object is null ");
			return null;
		}
		
		switch (methodName.intern()) {

		     case "recognizeImage":
				// The image must be a RawBytes in args[1]; a missing, null or other-typed value
				// raises code 100.
				if (args.length > 1 
				&& args[1] != null && args[1] instanceof RawBytes ) {
					imageClassifier.recognizeImage((RawBytes)args[1]);
				} else {
					throw new LuaError(100, "Error", "insufficient/null/invalid param is passed to recognizeImage api");
				}
				break;
			
			case "releaseResource":
				imageClassifier.release();
				break;
		}

		return null;

	}

	@Override
	public final Object createInstance(Object[] argArray, long jsBObj) {
		ImageClassifier classifier = null;
		// Null or empty arguments raise code 100; a null config, a non-table config or an empty
		// table each raise code 101.
		if (argArray == null || (argArray != null && argArray.length == 0)) {
			throw new LuaError(100, "Error", "Null/Empty parameters passed to kony.ml.ImageClassifier()");
		}

		Object configObject = argArray[0];
		if (configObject == null) {
			throw new LuaError(101, "Error", "config param of kony.ai.ImageClassifier() can't be null ");
		}

		if (configObject instanceof LuaTable) {
			LuaTable configTable = (LuaTable) configObject;
			if (configTable.map.size() <= 0) {
				throw new LuaError(101, "Error", "Invalid type of argument passed to \"config\" param ,expected JSON object");
			} else {
				Hashtable configMap = configTable.map;
                // modelType defaults to 0 when the key is absent, so a config without it builds a
                // QuantizedImageClassifier.
                int modelType = 0;
				Object modelMapValue = configMap.get("modelType"); // for model type
				if(modelMapValue!= null) {
                                    // If convertToType returns null, error 101 is raised;
                                    // otherwise the value is read as a Double and truncated, so
                                    // 1.0 or 1.7 both give 1.
                                    Object tempValue = CommonUtil.convertToType(modelMapValue, 1);
                                    if (tempValue == null) {
                                        throw new LuaError(101, "Error", "Invalid type of value passed to \"modelType\" key ,expected Constant value");
                                    } else {
                                    modelType = ((Double) tempValue).intValue();
                                    }
                                }
				// 0 builds the quantized classifier and 1 the float classifier; each gets the
				// whole config map and the script handle. Any other value, such as 2, raises 101.
				switch(modelType) {
				case 0:
					classifier = new QuantizedImageClassifier(configMap,jsBObj);
				break;
				case 1: 
					classifier = new FloatImageClassifier(configMap,jsBObj);
				break;
				default:
					throw new LuaError(101, "Error", "Invalid value passed to \"modelType\" key");
				}
			}
		} else {
			throw new LuaError(101, "Error", "Invalid type of argument passed to \"config\" param ,expected JSON object");
		}
		return classifier;
	}
	
	  @Override
	  public final String getNameSpace() {
	    return null;
	  }
}
