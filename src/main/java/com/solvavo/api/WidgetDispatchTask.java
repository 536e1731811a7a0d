package com.solvavo.api;

/**
 * Carries one widget call to be run, storing dispatchMethod's result in owner.lastResult for the
 * caller.
 */
final class WidgetDispatchTask
  implements Runnable
{
  private WidgetLibrary owner;
  private String methodName;
  private Object[] args;
  
  WidgetDispatchTask(WidgetLibrary paramWidgetLibrary, String paramString, Object[] paramArrayOfObject)
  {
    owner = paramWidgetLibrary;
    methodName = paramString;
    args = paramArrayOfObject;
  }
  
  @Override
  public final void run()
  {
    owner.lastResult = owner.dispatchMethod(methodName, args);
  }
}
