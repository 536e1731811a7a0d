/*
 * Handles three factory calls: createFromFile, createFromUri and record. Each one checks the first
 * argument, and record also checks an optional callback table. It then asks the JS VM to build a
 * voltmx.media.Media or voltmx.media.Record object from the same argument array. A failed check
 * throws LuaError with code 100. The result goes back as the only element of a one-element array.
 * That element is null when no arguments were given or the method name is not matched.
 */
package app.imaging;

import com.solvavo.android.KonyApplication;
import com.solvavo.api.io.KonyFile;
import com.solvavo.js.api.KonyJSObject;
import com.solvavo.libintf.JSLibrary;
import com.solvavo.vm.Function;
import com.solvavo.vm.LuaError;
import com.solvavo.vm.LuaNil;
import com.solvavo.vm.LuaTable;
import com.solvavo.vmintf.KonyJSVM;

import java.util.Objects;

public final class MediaFactoryLib extends JSLibrary {
    @Override
    public final String getNameSpace() {
        // A null namespace, unlike MediaLib and RecordLib, which both report voltmx.media.
        return null;
    }

    @Override
    public final Object[] execute(String methodName, Object[] objArr) {
        String intern = methodName.intern();
        KonyApplication.getKonyLoggerInstance().log(1, "JSMediaFactoryLib", " ENTER voltmx.media." + methodName);
        KonyJSObject result = null;
        if (Objects.equals(intern, "createFromFile")) {
            // With null or empty arguments nothing is created and result stays null, though the
            // EXIT line is still logged.
            if (objArr != null && objArr.length != 0) {
                if (objArr[0] == null || !(objArr[0] instanceof KonyFile)) {
                    throw new LuaError(100, "Error", "Input is null or Invalid input type passed to createFromFile,Expected :Object of type KonyFile");
                }
                // The whole argument array, including any extra entries, is handed to the VM
                // constructor, not just the file.
                result = KonyJSVM.createJSObject("voltmx.media.Media", objArr);
            }
            KonyApplication.getKonyLoggerInstance().log(1, "JSMediaFactoryLib", " EXIT voltmx.media." + methodName);
        } else if (Objects.equals(intern, "createFromUri")) {
            if (objArr != null && objArr.length != 0) {
                if (objArr[0] == null || !(objArr[0] instanceof String)) {
                    throw new LuaError(100, "Error", "Input is null or Invalid input passed to createFromUri,Expected :Object of type String");
                }
                result = KonyJSVM.createJSObject("voltmx.media.Media", objArr);
            }
            KonyApplication.getKonyLoggerInstance().log(1, "JSMediaFactoryLib", " EXIT voltmx.media." + methodName);
        } else if (Objects.equals(intern, "record")) {
            if (objArr != null && objArr.length != 0) {
                if (objArr[0] == null || !(objArr[0] instanceof KonyFile)) {
                    throw new LuaError(100, "Error", "Input is null or Invalid input type passed to record,Expected:Type KonyFile");
                }
                // The options table is optional: a missing, null or non-table second argument
                // skips the callback checks and recording is still created.
                if (objArr.length > 1 && objArr[1] != null && (objArr[1] instanceof LuaTable)) {
                    LuaTable luaTable = (LuaTable) objArr[1];
                    Object table = luaTable.getTable("onSuccess");
                    Object table2 = luaTable.getTable("onFailure");
                    // A missing key reads as LuaNil.nil and is accepted; only a present value that
                    // is not a Function is rejected, so {onSuccess = 5} throws while {} passes.
                    if (table != LuaNil.nil && !(table instanceof Function)) {
                        throw new LuaError(100, "Error", "onSuccesscallback is null or invalid callback object  passed to record,Expected:Type Function ");
                    }
                    if (table2 != LuaNil.nil && !(table2 instanceof Function)) {
                        throw new LuaError(100, "Error", "OnFailureCallback is null or invalid callback object  passed to record,Expected:Type Function");
                    }
                }
                result = KonyJSVM.createJSObject("voltmx.media.Record", objArr);
            }
            KonyApplication.getKonyLoggerInstance().log(1, "JSMediaFactoryLib", " EXIT voltmx.media." + methodName);
        }
        // An unmatched method name passes through every branch without an EXIT log and yields
        // {null}.
        return new Object[]{result};
    }
}
