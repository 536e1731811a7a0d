/*
 * Implements voltmx.io.unzip. It checks that two string paths were given and that the source file
 * and the target folder both exist, then passes the file and the folder path to ZipUtil.unzip. An
 * argument count below two, a missing source or a missing folder each raise LuaError code 100, and
 * non-string paths raise code 101. The method always returns null, and its entry and exit logs are
 * written for any method name.
 */
package com.solvavo.js.api;

import com.solvavo.android.KonyApplication;
import com.solvavo.android.ZipUtil;
import com.solvavo.libintf.JSLibrary;
import com.solvavo.vm.LuaError;

import java.io.File;

public final class IoLibrary extends JSLibrary {

    @Override
    public final Object[] execute(String methodName, Object[] args) {
        KonyApplication.getKonyLoggerInstance().log(1, "JSIoLib", " ENTRY " + " voltmx.io.unzip");
        switch (methodName.intern()) {
            case "unzip":
                // With at least two arguments guaranteed here, the length tests below always pass
                // and only the String checks decide the outcome.
                if (args.length < 2) {
                    throw new LuaError(100, "Error", "Invalid number of arguments for voltmx.io.unzip()");
                }
                String sourceFilePath = null;
                String targetFolderPath = null;

                if ((args.length > 0) && (args[0] instanceof String)) {
                    sourceFilePath = (String) args[0];
                }
                if ((args.length > 1) && (args[1] instanceof String)) {
                    targetFolderPath = (String) args[1];
                }

                if (sourceFilePath == null || targetFolderPath == null) {
                    throw new LuaError(101, "Error", "Invalid type of arguments for voltmx.io.unzip()");
                }

                File sourceFile = new File(sourceFilePath);
                if (!sourceFile.exists()) {
                    throw new LuaError(100, "Error", "Source file missing for voltmx.io.unzip()");
                }

                // check if folder exist.
                File targetFolder = new File(targetFolderPath);
                // The destination folder is not created here; it must already exist.
                if (!targetFolder.exists()) {
                    throw new LuaError(100, "Error", "Destination folder missing for voltmx.io.unzip()");
                }
                ZipUtil.unzip(sourceFile, targetFolderPath);
                break;
        }
        KonyApplication.getKonyLoggerInstance().log(1, "JSIoLib", " EXIT " + " voltmx.io.unzip");

        return null;

    }

    @Override
    public final String getNameSpace() {
        return "voltmx.io";
    }
}
