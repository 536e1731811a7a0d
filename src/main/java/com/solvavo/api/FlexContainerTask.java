/*
 * Runnable posted to the main thread by FlexContainerLib.execute; it runs invokeWidgetOp with the
 * captured name and arguments, storing the outcome in the library's result.
 */
package com.solvavo.api;

final class FlexContainerTask implements Runnable {
   private FlexContainerLib owner;
   private String methodName;
   private Object[] args;

   FlexContainerTask(FlexContainerLib owner, String methodName, Object[] args) {
      this.owner = owner;
      this.methodName = methodName;
      this.args = args;
   }

   public final void run() {
      this.owner.result = FlexContainerLib.invokeWidgetOp(this.methodName, this.args);
   }
}
