/*
 * Routes FlexContainer script calls, named by string, to FlexContainerWidget operations. execute
 * chooses the thread: child-list operations run directly on the main thread, or are posted there
 * inside a BlockingRunnable while the caller waits. Either way the value comes back to the caller,
 * via the shared result field when posted. All other names are posted without waiting and return
 * null. invokeWidgetOp does the work, always taking the container as args[0], and yields a
 * non-null array only for removeAt, widgets and replaceAt.
 */
package com.solvavo.api;

import android.os.Looper;

import com.solvavo.android.KonyApplication;
import com.solvavo.android.KonyMain;
import com.solvavo.api.ui.BlockingRunnable;
import com.solvavo.libintf.Library;

import java.util.Objects;

import widgets.FlexContainerWidget;

final class FlexContainerLib implements Library {
   /**
    * Written by FlexContainerTask.run and read by the blocking branch of execute; one field is
    * shared by every call on this instance, so posted fire-and-forget tasks overwrite it too.
    */
   Object[] result = null;

   /**
    * Returns the operation's array only for inline names; for posted names it returns null at
    * once, before the widget has been touched.
    */
   public final Object[] execute(String methodName, Object[] args) {
      String method;
      // Child-structure operations run on the main thread while the caller waits (at once when called there,
      // and executeOnParent, which changes no view, on the calling thread); everything else is posted to the UI thread
      boolean runsInline = Objects.equals(method = methodName.intern(), "add") || Objects.equals(method, "addAt") || Objects.equals(method, "remove") || Objects.equals(method, "removeAt") || Objects.equals(method, "removeAll") || Objects.equals(method, "widgets") || Objects.equals(method, "replaceAt") || Objects.equals(method, "setDefaultUnit") || Objects.equals(method, "executeOnParent");
      if (runsInline && (Objects.equals(method, "executeOnParent") || Looper.myLooper() == Looper.getMainLooper())) {
         return invokeWidgetOp(method, args);
      } else if (runsInline) {
         // result is read only after waitForCompletion returns, so the caller gets the value
         // FlexContainerTask stored on the main thread.
         BlockingRunnable task = new BlockingRunnable(new FlexContainerTask(this, method, args));
         KonyMain.runOnMainThread(task);
         task.waitForCompletion();
         return result;
      } else {
         // Names outside the inline list, such as setVisibility, addAll, forceLayout or
         // scrollToEnd, are fire-and-forget; any return value lands only in result.
         KonyMain.runOnMainThread(new FlexContainerTask(this, method, args));
         return null;
      }
   }

   /**
    * Dispatches on the name with args[0] cast to FlexContainerWidget, so a non-container first
    * argument throws ClassCastException; an unknown name touches nothing and returns null.
    */
   static Object[] invokeWidgetOp(String method, Object[] args) {
      Object[] ret;
      // addWidgets receives the whole args array, with the container still at index 0.
      if (Objects.equals(method, "add")) {
         ((FlexContainerWidget)args[0]).addWidgets(args);
         ret = null;
      } else if (Objects.equals(method, "setVisibility")) {
         KonyApplication.getKonyLoggerInstance().log(0, "WindowsLib", "Setting box visibility");
         // A third argument is forwarded when present; visibility is true only if args[1] prints
         // exactly as "true", so Boolean.TRUE works while "TRUE" or 1 give false.
         if (args.length > 2) {
            ((FlexContainerWidget)args[0]).setVisibility(args[1].toString().equals("true"), args[2]);
            ret = null;
         } else {
            ((FlexContainerWidget)args[0]).setVisibility(args[1].toString().equals("true"));
            ret = null;
         }
      } else if (Objects.equals(method, "addAt")) {
         // The index goes through toString and parseDouble, so a script number 2.0 or the text "2"
         // both become 2, 2.7 truncates to 2, and non-numeric text throws NumberFormatException.
         KonyApplication.getKonyLoggerInstance().log(0, "WindowsLib", "Add widget = " + args[1] + " at index = " + args[2] + " to FlexContainer = " + ((FlexContainerWidget)args[0]).getID());
         ((FlexContainerWidget)args[0]).addWidgetAt(args[1], (int)Double.parseDouble(args[2].toString()));
         ret = null;
      } else if (Objects.equals(method, "remove")) {
         KonyApplication.getKonyLoggerInstance().log(0, "WindowsLib", "Remove widget = " + args[1] + " From FlexContainer = " + ((FlexContainerWidget)args[0]).getID());
         ((FlexContainerWidget)args[0]).removeWidget(args[1], null);
         ret = null;
      } else if (Objects.equals(method, "removeAt")) {
         KonyApplication.getKonyLoggerInstance().log(0, "WindowsLib", "Remove widget at index = " + args[1] + "From FlexContainer = " + ((FlexContainerWidget)args[0]).getID());
         // Same index parsing as addAt; whatever removeWidgetAt returns is handed back to the
         // caller.
         ret = ((FlexContainerWidget)args[0]).removeWidgetAt((int)Double.parseDouble(args[1].toString()));
      } else if (Objects.equals(method, "widgets")) {
         KonyApplication.getKonyLoggerInstance().log(0, "WindowsLib", "Get widgets() called on FlexContainer = " + ((FlexContainerWidget)args[0]).getID());
         ret = ((FlexContainerWidget)args[0]).getWidgets();
      } else if (Objects.equals(method, "replaceAt")) {
         ret = ((FlexContainerWidget)args[0]).replaceWidgetAt(args[1], (int)Double.parseDouble(args[2].toString()));
      } else if (Objects.equals(method, "addAll")) {
         ((FlexContainerWidget)args[0]).addWidgets(args);
         ret = null;
      } else if (Objects.equals(method, "removeAll")) {
         ((FlexContainerWidget)args[0]).removeAllWidgets();
         ret = null;
      } else if (Objects.equals(method, "setDefaultUnit")) {
         ((FlexContainerWidget)args[0]).setDefaultUnit(args[1]);
         ret = null;
      } else if (Objects.equals(method, "forceLayout")) {
         ((FlexContainerWidget)args[0]).forceLayout();
         ret = null;
      } else if (Objects.equals(method, "scrollToBeginning")) {
         // 3 stays when there is no second argument or it is not a Double (the ClassCastException
         // is swallowed); a Double 1.0 gives 1 and 2.9 gives 2.
         int animation = 3;
         if (args.length == 2) {
            try {
               animation = ((Double)args[1]).intValue();
            } catch (Exception ignored) {
            }
         }

         ((FlexContainerWidget)args[0]).scrollToBeginning(animation);
         ret = null;
      } else if (Objects.equals(method, "scrollToEnd")) {
         // Same defaulting as scrollToBeginning.
         int animation = 3;
         if (args.length == 2) {
            try {
               animation = ((Double)args[1]).intValue();
            } catch (Exception ignored) {
            }
         }

         ((FlexContainerWidget)args[0]).scrollToEnd(animation);
         ret = null;
      } else if (Objects.equals(method, "scrollToWidget")) {
         // A missing third argument is passed on as null.
         if (args.length > 2) {
            ((FlexContainerWidget)args[0]).scrollToWidget(args[1], args[2]);
         } else {
            ((FlexContainerWidget)args[0]).scrollToWidget(args[1], null);
         }

         ret = null;
      } else if (Objects.equals(method, "setContentOffset")) {
         // As with scrollToWidget, a missing third argument becomes null.
         if (args.length > 2) {
            ((FlexContainerWidget)args[0]).setContentOffset(args[1], args[2]);
            ret = null;
         } else {
            ((FlexContainerWidget)args[0]).setContentOffset(args[1], null);
            ret = null;
         }
      } else if (Objects.equals(method, "executeOnParent")) {
         FlexContainerWidget container = (FlexContainerWidget)args[0];
         // The full args array, container included, goes to the static helper.
         FlexContainerWidget.executeOnParent(args);
         ret = null;
      } else {
         // Unrecognised names fall through to a null result without error.
         ret = null;
      }

      return ret;
   }

   public final Object[] execute(int methodId, Object[] args) {
      // Numeric-id dispatch does no work: args are ignored and an empty array comes back.
      return new Object[0];
   }

   public final String getNameSpace() {
      return "FlexContainer";
   }

   public final String[] getMethods() {
      return null;
   }
}
