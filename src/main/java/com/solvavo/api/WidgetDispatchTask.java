/*
 * Runnable that runs a stored call through WidgetLibrary.dispatchMethod and stores its return
 * value in that library's lastResult field.
 */
package com.solvavo.api;

final class WidgetDispatchTask
  implements Runnable
{
  private WidgetLibrary owner;
  private String methodName;
  private Object[] args;
  
  WidgetDispatchTask(WidgetLibrary owner, String methodName, Object[] args)
  {
    this.owner = owner;
    this.methodName = methodName;
    this.args = args;
  }
  
  @Override
  public final void run()
  {
    owner.lastResult = owner.dispatchMethod(methodName, args);
  }
}
