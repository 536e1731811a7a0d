/*
 * Runnable that carries one widget method call onto the main thread and stores its result in the
 * owner's lastResult field when it runs.
 */
package com.solvavo.js.api;

final class CordovaCallTask implements Runnable{
    private CordovaWebWidgetLib owner;
    private String methodName;
    private Object[] args;
    
    CordovaCallTask(CordovaWebWidgetLib owner, String methodName, Object[] args){
        this.owner = owner;
        this.methodName = methodName;
        this.args = args;            
    }
    
    public final void run(){
        owner.lastResult = CordovaWebWidgetLib.invokeMethod(methodName, args);
    }
}
