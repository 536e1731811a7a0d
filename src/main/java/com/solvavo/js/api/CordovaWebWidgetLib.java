package com.solvavo.js.api;

import com.solvavo.android.KonyApplication;
import com.solvavo.android.KonyMain;
import com.solvavo.api.io.RawBytes;
import com.solvavo.api.ui.CordovaWebWidget;
import com.solvavo.api.util.CommonUtil;
import com.solvavo.libintf.JSLibrary;
import com.solvavo.vm.LuaError;
import com.solvavo.vm.LuaNil;
import com.solvavo.vm.LuaTable;

/*Except for canGoBack, canGoForward, clearHistory, loadData, evaluateJavaScript and evaluateJavaScriptAsync which are 
blocking methods, other calls are delegated to the browser instance in non-blocking fashion*/
public final class CordovaWebWidgetLib extends JSLibrary{
	
    /**
     * Holds the result of the last invokeMethod run from a CordovaCallTask on the main thread.
     * For a non-blocking call, execute returns whatever an earlier task stored, because the
     * queued task has not necessarily run yet.
     */
    Object[] lastResult = null;
    
    @Override
    public final String getNameSpace()
    {
        return "voltmx.ui.CordovaWebWidget";
    }
    
    @Override
    public final Object[] execute(String name, Object[] argList)
    {
        String methodName = name.intern();
        //check if the call is a blocking call
        if(methodName.equals("canGoBack") || methodName.equals("canGoForward") || methodName.equals("clearHistory") || 
            methodName.equals("loadData") || methodName.equals("evaluateJavaScript") || methodName.equals("evaluateJavaScriptAsync")){
            // Blocking names run on the caller's thread and return their own result, which a
            // CordovaCallTask on the main thread cannot overwrite.
            return invokeMethod(methodName, argList);
        }else{
            // Every other name is queued on the main thread, and execute returns without waiting
            // for it.
            KonyMain.runOnMainThread(new CordovaCallTask(this, methodName, argList));                
        }

        return lastResult;
    }
    
    /**
     * argList[0] must be the CordovaWebWidget. Void actions and unknown names return null.
     */
    static Object[] invokeMethod(String methodName, Object[] argList){

            KonyApplication.getKonyLoggerInstance().log(0, "JSCordovaWebWidgetLib",
        	"Executing the method  : " + methodName);
            Object[] result = null;
            // With no arguments, or a nil first argument, nothing runs and null is returned.
            if (argList != null && argList.length != 0 && argList[0] != LuaNil.nil) {
                if (methodName.equals("reload")) {
                	((CordovaWebWidget)argList[0]).reload();
            	}
                else if (methodName.equals("goBack")) {
                	((CordovaWebWidget)argList[0]).goBack();
                }
                else if (methodName.equals("goForward")) {
                	((CordovaWebWidget)argList[0]).goForward();
                }
                else if (methodName.equals("canGoBack")) {
                	result = new Object[] { ((CordovaWebWidget)argList[0]).canGoBack() };
                }
                else if (methodName.equals("canGoForward")) {
                	result = new Object[] { ((CordovaWebWidget)argList[0]).canGoForward() };
                }
                else if (methodName.equals("clearHistory")) {                    
                	((CordovaWebWidget)argList[0]).clearHistory();
                }
                else if (methodName.equals("loadData")) {
                	LuaTable lt = null;
                    // validating argument types
                    if (argList == null || argList.length <= 1) {
                        throw new LuaError(101, "Error", "Invalid number of arguments");
                    } else if (!((argList[1] instanceof String) || (argList[1] instanceof RawBytes))) {
                        throw new LuaError(100, "Error", "Invalid type of parameters");
                    } else if (argList.length > 2 && !(argList[2] instanceof LuaTable)) {
                        throw new LuaError(100, "Error", "Invalid type of parameters");
                    } else if (argList.length > 2) {
                        lt = (LuaTable) argList[2];
                    }
                    
                    //making the call to load data
                    ((CordovaWebWidget)argList[0]).loadData(argList[1], lt);
                }
                else if (methodName.equals("evaluateJavaScript")) {
                	// argList[1] is passed through toString, so any value is accepted, but at
                	// least two arguments must be present.
                	result = new Object[] { ((CordovaWebWidget)argList[0]).evaluateJavaScript(argList[1].toString()) };
                }
                else if (methodName.equals("evaluateJavaScriptAsync")) {
                	((CordovaWebWidget)argList[0]).evaluateJavaScriptAsync(argList[1].toString(), argList.length > 2 ? argList[2] : null);
                }  else if (methodName.equals("setSafeBrowsingResponse")) {
                    // This is converted only when exactly four arguments exist, so index 3 is
                    // never read past the end. A null result is rejected by the check below.
                    Object isProceed = (argList.length == 4) ? CommonUtil.toBoolean(argList[3]) : null;
                    
                	// The expected arguments are the widget, a String, a number (which arrives as
                	// a Double) and a boolean. The number is truncated by intValue, so 2.7 becomes
                	// 2.
                	if (argList == null || argList.length != 4 || 
                    !(argList[1] instanceof String)
                    || !(argList[2] instanceof Double) || (isProceed == null))
                    throw new LuaError(
                        "Invalid number of arguments or invalid type of arguments to browser widget setSafeBrowsingResponse() method", 11001);
                	((CordovaWebWidget)argList[0]).setSafeBrowsingResponse((String)argList[1], 
                            ((Double) argList[2]).intValue(), (Boolean) isProceed);
                }
            }
            return result;
    }
    
}
