/*
 * Forwards every call under voltmx.ui.SegmentedUI2 to the segmented UI library from WindowLibrary.
 */
package com.solvavo.js.api;

import com.solvavo.api.WindowLibrary;
import com.solvavo.libintf.JSLibrary;
import com.solvavo.libintf.Library;

public final class SegmentedUI2Lib extends JSLibrary {

  private static Library delegate;

  /**
   * The static delegate is fetched only by the first instance, and later instances reuse it.
   */
  public SegmentedUI2Lib(){
    if(delegate != null)
      return;
    delegate = WindowLibrary.getSegmentedUILibrary();
  }

  @Override
  public final String getNameSpace(){
    return "voltmx.ui.SegmentedUI2";
  }

  @Override
  public final Object[] execute(String methodName, Object[] argv){
    return delegate.execute(methodName.intern(), argv);
  }
}
