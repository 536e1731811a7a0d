/*
 * Calls dispatchCall on the held ScriptBridge with the stored method name and parameters, and
 * writes the return value into that bridge's result field.
 */
package com.solvavo.api;

final class ServiceInvokeTask implements Runnable{
	private ScriptBridge sRef_;
	private String methodName_;
	private Object[] params_;
	
	ServiceInvokeTask(ScriptBridge ref, String method,Object[] parameters){
		sRef_ = ref;
		methodName_ = method;
		params_ = parameters;
	}
	public final void run() {
	  sRef_.result = sRef_.dispatchCall(methodName_,params_);
	}
}
