/*
 * Provides global script functions under an empty namespace. alert builds an alert definition
 * table and forwards it to a shared WindowLibrary. importScripts asks the JavaScript VM to require
 * a script file, and ScriptCompileListener logs the result. Any other method name does nothing and
 * returns null.
 */
package com.solvavo.js.api;

import com.solvavo.android.KonyApplication;
import com.solvavo.android.KonyMain;
import com.solvavo.api.WindowLibrary;
import com.solvavo.api.ui.AlertProperties;
import com.solvavo.api.ui.LuaWidget;
import com.solvavo.libintf.JSLibrary;
import com.solvavo.libintf.Library;
import com.solvavo.vm.LuaNil;
import com.solvavo.vm.LuaTable;
import com.solvavo.vmintf.KonyJavaScriptVM;

import java.util.Objects;

public final class GlobalLib extends JSLibrary {

    /**
     * Static and created by the first GlobalLib constructed, so later instances reuse it.
     */
    private static Library delegate;

    // Lifecycle
    public GlobalLib() {
        if (delegate != null) return;

        delegate = new WindowLibrary();
    }

    @Override
    public final String getNameSpace() {
        return "";
    }

    @Override
    public final Object[] execute(String methodName, Object[] params) {
        methodName = methodName.intern();
        if(Objects.equals(methodName, "alert")) {
            Object obj = null;
            String message = "";
            // A LuaWidget shows its property summary instead of toString. With no argument or a
            // null first argument, the message stays empty.
            if (params.length > 0 && null != (obj = params[0])) {
                message = (obj instanceof LuaWidget) ? ((LuaWidget) obj).getPropertiesInfo() : obj.toString();
            }
            LuaTable alertDefn = new LuaTable();
            alertDefn.setTable("message", message);
            alertDefn.setTable(AlertProperties.ALERT_TYPE, 0.0);
            Object[] args = new Object[2];
            args[0] = alertDefn;
            args[1] = LuaNil.nil;
            return delegate.execute("Alert", args);
        } else if (Objects.equals(methodName, "importScripts") && params.length > 0 && params[0] instanceof String) {
            String file = (String)params[0];
            // Splitting on "./" keeps the second piece, so "./lib/a.js" becomes "lib/a.js" and
            // "a/./b" becomes "b". A name without "./" is left whole.
            String[] files = file.split("\\./");
            if (files.length > 1) {
                file = files[1];
            }
            KonyApplication.getKonyLoggerInstance().log(0, "JSGlobalLib", "Script File = " + file);
            ((KonyJavaScriptVM)KonyMain.getVM()).invokeFunction("require", file, new ScriptCompileListener(this));
        }

        return null;
    }
}
