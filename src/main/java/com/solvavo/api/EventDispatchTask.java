/*
 * Runnable that, when run, forwards a stored method name and argument array to
 * EventLibrary.dispatchMethod without keeping any result.
 */
package com.solvavo.api;

final class EventDispatchTask
  implements Runnable
{
  private EventLibrary owner;
  private String methodName;
  private Object[] args;
  
  EventDispatchTask(EventLibrary owner, String methodName, Object[] args)
  {
    this.owner = owner;
    this.methodName = methodName;
    this.args = args;
  }
  
  @Override
  public final void run()
  {
    owner.dispatchMethod(methodName, args);
  }
}
