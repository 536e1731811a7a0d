/*
 * Exposes two script-callable operations dispatched by name in execute: setCallback stores a
 * script Function in a static field shared by every instance, and sendResult converts an id to a
 * string and forwards a LuaTable of result data to KonyReactNativeModule.sendResultToReactNative.
 * Each call is logged first; bad arguments raise LuaError code 101, while an unknown method name
 * is only logged. Both branches and the fallthrough return null.
 */
package com.solvavo.js.api;

import com.solvavo.android.KonyApplication;
import com.solvavo.api.util.CommonUtil;
import com.solvavo.libintf.JSLibrary;
import com.solvavo.reactNative.bridge.KonyReactNativeModule;
import com.solvavo.vm.Function;
import com.solvavo.vm.LuaError;
import com.solvavo.vm.LuaNil;
import com.solvavo.vm.LuaTable;

import java.util.Objects;

public final class ReactNativeLib extends JSLibrary {

  private String[] methodNames;
   private String TAG = "JSReactNativeLib";
  /**
   * Static, so the value is shared across instances; each valid setCallback call replaces the
   * previous one.
   */
  public static Function callback;

  public ReactNativeLib() {
    this.methodNames = new String[] {
          "setCallback", "sendResult"
    };
  }

  @Override
  public final Object[] execute(String method, Object[] argv) {
        Object[] resultArr = null;
        Object callbackArg;
        if (Objects.equals(method.intern(), "setCallback")) {
            KonyApplication.getKonyLoggerInstance().log(0, TAG, "setCallback API is called ");
            // Only a non-nil, non-null Function is accepted; an empty argv or any other type
            // throws and leaves the earlier callback untouched.
            if (argv != null && argv.length > 0 && argv[0] != LuaNil.nil && (callbackArg = argv[0]) != null && callbackArg instanceof Function) {
              callback = ((Function) callbackArg);
            } else {
              throw new LuaError(101, "Error", "voltmx.reactNative.setCallback: invalid no. of arguments passed or \"callback\" argument is null or argument is not a Function type ");
            }

            return resultArr;
        }

        if (Objects.equals(method.intern(), "sendResult")) {
            KonyApplication.getKonyLoggerInstance().log(0, TAG, "sendResult API is called ");

            // At least two arguments are required and any beyond the second are ignored; a nil
            // first argument takes the same error path as too few arguments.
            if (argv != null && argv.length >= 2 && argv[0] != LuaNil.nil) {
              Object arg = argv[0];
              if (arg != null) {
                // type 2 converts the id argument to a string
                String id = (String)CommonUtil.convertToType(arg, 2);
                // The id is already converted before this check, so a bad second argument still
                // fails after that conversion; only a LuaTable is forwarded.
                if (argv[1] != LuaNil.nil && (arg = argv[1]) != null) {
                    if(arg instanceof LuaTable){
                      KonyReactNativeModule.sendResultToReactNative(id, ((LuaTable) arg));
                    }else {
                      throw new LuaError(101, "Error", "resultData argument is null or invalid argument is passed to voltmx.reactNative.sendResult()");
                    }
                }else {
                  throw new LuaError(101, "Error", "resultData argument is null or invalid argument is passed to voltmx.reactNative.sendResult()");
                }

              }else {
                throw new LuaError(101, "Error", "voltmx.reactNative.sendResult :invalid no. of arguments passed or \"id\" argument is null ");
              }

            }else {
              throw new LuaError(101, "Error", "voltmx.reactNative.sendResult :invalid no. of arguments passed or \"id\" argument is null ");
            }

            return resultArr;
        }

        // Unrecognised names do not throw; the caller simply gets null back.
        KonyApplication.getKonyLoggerInstance().log(0, TAG, "no method index matching");
        return resultArr;
    }

}
