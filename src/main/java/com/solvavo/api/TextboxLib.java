package com.solvavo.api;

import com.solvavo.android.KonyMain;
import com.solvavo.api.ui.TextboxWidget;
import com.solvavo.libintf.Library;
import com.solvavo.vm.LuaError;

import java.util.Objects;

final class TextboxLib implements Library {
   Object[] result = null;

   /**
    * setSelection and getSelection run synchronously. Every other call returns whatever result
    * held before this call.
    */
   public final Object[] execute(String methodName, Object[] args) {
      methodName = methodName.intern();
      if (Objects.equals(methodName, "setSelection") || Objects.equals(methodName, "getSelection")) {
         this.result = invokeSelectionOp(methodName, args);
      } else {
         // Other calls run later on the UI thread; the previously stored result is returned
         KonyMain.runOnMainThread(new TextboxTask(this, methodName, args));
      }

      return this.result;
   }

   /**
    * setSelection needs at least two arguments with a TextboxWidget first, otherwise LuaError
    * 11001 is thrown. getSelection returns null when there is no TextboxWidget first. Other names
    * return null.
    */
   static Object[] invokeSelectionOp(String methodName, Object[] args) {
      Object[] ret = null;
      if (Objects.equals(methodName, "setSelection")) {
         if (args == null || args.length < 2 || !(args[0] instanceof TextboxWidget)) {
            throw new LuaError("Invalid number of arguments or invalid type of arguments to setSelection API ", 11001);
         }

         ((TextboxWidget)args[0]).setSelection(args);
      } else if (Objects.equals(methodName, "getSelection") && args != null && args.length > 0 && args[0] instanceof TextboxWidget) {
         ret = new Object[]{((TextboxWidget)args[0]).getSelection()};
      }

      return ret;
   }

   public final Object[] execute(int methodId, Object[] args) {
      return new Object[0];
   }

   public final String getNameSpace() {
      return "textbox2";
   }

   public final String[] getMethods() {
      return new String[]{"setSelection", "getSelection"};
   }
}
