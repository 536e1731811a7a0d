/*
 * Runnable posted by TextboxLib.execute for names other than the two selection calls, so
 * invokeSelectionOp returns null and run clears the library's result.
 */
package com.solvavo.api;

final class TextboxTask implements Runnable {
   private TextboxLib owner;
   private String methodName;
   private Object[] args;

   TextboxTask(TextboxLib owner, String methodName, Object[] args) {
      this.owner = owner;
      this.methodName = methodName;
      this.args = args;
   }

   public final void run() {
      this.owner.result = TextboxLib.invokeSelectionOp(this.methodName, this.args);
   }
}
