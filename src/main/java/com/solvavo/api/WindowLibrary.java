/*
 * Exposes a script library under the window namespace. Its execute method dispatches on the method
 * name to loading-screen, URL-opening and alert operations. Each branch hands the work to a shared
 * manager or to KonyMain.openUrl. Results come back either in the returned array or as a message
 * to KonyMain's main handler. Static factory methods build other Library implementations,
 * including a ScriptBridge.
 */
package com.solvavo.api;

import android.content.Context;
import android.os.Bundle;
import android.os.Message;

import com.solvavo.android.KonyApplication;
import com.solvavo.android.KonyMain;
import com.solvavo.api.ui.AlertManager;
import com.solvavo.api.ui.LoadingScreenManager;
import com.solvavo.libintf.JSLibrary;
import com.solvavo.libintf.Library;
import com.solvavo.vm.Function;
import com.solvavo.vm.LuaError;
import com.solvavo.vm.LuaNil;
import com.solvavo.vm.LuaTable;

import java.util.Hashtable;
import java.util.Objects;

public final class WindowLibrary extends JSLibrary {
  private Object pushedEventData = null;
  private Context context;

  public WindowLibrary() {
    // Takes the activity context that KonyMain holds when the object is constructed.
    context = KonyMain.getActivityContext();
  }

  public WindowLibrary(KonyMain context) {
    this.context = context;
  }

  @Override
  public String getNameSpace() {
    return "window";
  }

  public static Library getTextBoxLibrary() {
    return new TextboxLib();
  }

  public static Library getFlexContainerLibrary() {
    return new FlexContainerLib();
  }

  public static Library getSegmentedUILibrary() {
    return new SegmentLibrary();
  }

  public static Library getFormLibrary() {
    return new FormLibrary();
  }

  public static Library getDataGridLibrary() {
    return create();
  }

  public static Library getPickerViewLibrary() {
    return create();
  }

  public static Library create() {
    return new WidgetLibrary();
  }

  public static Library getWebWidgetLibrary() {
    return new ScriptBridge();
  }

  /**
   * Unknown method names fall through every branch and return null. Only openURL and openMediaURL
   * return early; the other branches return null unless they set returnValue.
   */
  public Object[] execute(String method_name, Object[] parameters) {
    Object returnValue = null;

    method_name = method_name.intern();
    if (Objects.equals(method_name, "showLoadingScreen")) {
      LoadingScreenManager lsm = LoadingScreenManager.getInstance();
      lsm.setParams(parameters);
      lsm.show();

      // After the loading screen is shown, a message with what 6 is placed ahead of all queued
      // messages on the main handler.
      Message msg = Message.obtain();
      msg.what = 6;
      KonyMain.getMainHandler().sendMessageAtFrontOfQueue(msg);

      KonyApplication.getKonyLoggerInstance().log(1, "WindowsLib", "EXIT showloadingscreen");
    } else if (Objects.equals(method_name, "dismissLoadingScreen")) {
      LoadingScreenManager.getInstance().dismiss();

      KonyApplication.getKonyLoggerInstance().log(1, "WindowsLib", "EXIT dismissloadingscreen");
    } else if (Objects.equals(method_name, "openURL")) {
      String strUrl = null;
      KonyApplication.getKonyLoggerInstance().log(0, "WindowsLib", "opening the url : " + parameters[0]);
      // A nil first argument leaves strUrl null, and that null is still passed to openUrl.
      if (parameters != null && parameters[0] != LuaNil.nil) {
        strUrl = parameters[0].toString();
      }
      Object[] result;
      // Results are doubles: {0.0} when openUrl reports true, {-1.0} otherwise.
      if (KonyMain.openUrl(strUrl)) {
        result = new Object[] {0.0};
      } else {
        result = new Object[] {-1.0};
      }

      KonyApplication.getKonyLoggerInstance().log(1, "WindowsLib", "EXIT openurl");
      return result;
    } else if (Objects.equals(method_name, "openMediaURL")) {
      String strUrl = null;
      KonyApplication.getKonyLoggerInstance().log(0, "WindowsLib", "Openign the url : " + parameters[0]);
      if (parameters != null && parameters[0] != LuaNil.nil) {
        strUrl = parameters[0].toString();
      }
      Object[] result;
      if (KonyMain.openUrl(strUrl)) {
        result = new Object[] {0.0};
      } else {
        result = new Object[] {-1.0};
      }

      KonyApplication.getKonyLoggerInstance().log(1, "WindowsLib", "EXIT openmediaurl");
      return result;
    } else if (Objects.equals(method_name, "openURLAsync")) {
      // Arguments are checked in order: a missing array gives code 101, a first argument that is
      // not a table gives 100, and a table without url gives 102.
      if (parameters == null) {
        throw new LuaError(101, "Error", "Invalid number of arguments for voltmx.application.openURLAsync()");
      }

      LuaTable params = null;
      if (parameters != null && parameters[0] instanceof LuaTable) {
        params = (LuaTable) parameters[0];
      } else {
        throw new LuaError(100, "Error", "Invalid type of arguments for voltmx.application.openURLAsync()");
      }

      String url = null;
      Hashtable tab = params.map;
      if (tab.get("url") != null)
        url = tab.get("url").toString();
      if (url == null)
        throw new LuaError(102, "Error", "Mandatory params are missing for voltmx.application.openURLAsync()");
      // errorCode is 0 when openUrl returns true and -1 otherwise, as openURL returns.
      int errorCode = -1;
      if (KonyMain.openUrl(url)) {
        errorCode = 0;
      }
      if (tab.get("callback") != null) {
        // A callback value that is not a Function fails this cast with a ClassCastException.
        Function callback = (Function) tab.get("callback");
        Message msg = Message.obtain();
        Bundle bundle = new Bundle();
        bundle.putSerializable("key0", errorCode);
        msg.setData(bundle);
        // The callback is not called here; it goes to the main handler as the message object, with
        // what 1 and errorCode under key0.
        msg.what = 1;
        msg.obj = callback;
        KonyMain.getMainHandler().sendMessage(msg);
      }
      KonyApplication.getKonyLoggerInstance().log(1, "WindowsLib", "EXIT openURLAsync");
    } else if (Objects.equals(method_name, "Alert")) {
      KonyApplication.getKonyLoggerInstance().log(1, "WindowsLib", "ENTER voltmx.ui.alert");
      KonyApplication.getKonyLoggerInstance().log(0, "WindowsLib", "Calling Create createAlert - " + parameters[0]);
      // Whatever createAlert returns becomes the single element of the result array.
      returnValue = AlertManager.createAlert(parameters);
      KonyApplication.getKonyLoggerInstance().log(1, "WindowsLib", "EXIT voltmx.ui.alert");
    } else if (Objects.equals(method_name, "dismissAlert")) {
      AlertManager.dismissAlert(parameters);
    }
    // For example, an Alert that returns a handle h yields {h}, while showLoadingScreen yields
    // null.
    return (returnValue == null) ? null : new Object[] {returnValue};
  }
}
