/*
 * Exposes only setSelection and getSelection under voltmx.ui.textbox2, passing each to the text
 * box library obtained once from WindowLibrary into a static field.
 */
package com.solvavo.js.api;

import com.solvavo.api.WindowLibrary;
import com.solvavo.libintf.JSLibrary;
import com.solvavo.libintf.Library;

import java.util.Objects;

public final class Textbox2Lib extends JSLibrary {

  private static Library delegate;

  public Textbox2Lib(){
    if(delegate != null)
      return;

    delegate = WindowLibrary.getTextBoxLibrary();
  }

  @Override
  public final String getNameSpace() {
    return "voltmx.ui.textbox2";
  }

  @Override
  public final Object[] execute(String methodName, Object[] args){
    methodName = methodName.intern();
    if(Objects.equals(methodName, "setSelection")) {
      return delegate.execute("setSelection", args);
    }
    else if(Objects.equals(methodName, "getSelection")) {
      return delegate.execute("getSelection", args);
    }

    // Every other method name is not forwarded and returns null.
    return null;
  }
}
