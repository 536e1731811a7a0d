/*
 * Runnable that runs a stored call through SegmentLibrary.dispatchMethod and writes the returned
 * array into that library's lastResult, where execute reads it after waiting.
 */
package com.solvavo.api;

final class SegmentDispatchTask
  implements Runnable
{
  private SegmentLibrary owner;
  private String methodName;
  private Object[] args;
  
  SegmentDispatchTask(SegmentLibrary owner, String methodName, Object[] args)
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
