/*
 * Runnable that captures a dispatcher, method name and arguments; running it calls
 * ApiDispatcher.invoke with them and writes the outcome into the dispatcher's result field.
 */
package com.solvavo.api;

final class ApiInvokeTask implements Runnable {
   private ApiDispatcher owner;
   private String methodName;
   private Object[] args;

   ApiInvokeTask(ApiDispatcher owner, String methodName, Object[] args) {
      this.owner = owner;
      this.methodName = methodName;
      this.args = args;
   }

   public final void run() {
      this.owner.result = ApiDispatcher.invoke(this.owner, this.methodName, this.args);
   }
}
