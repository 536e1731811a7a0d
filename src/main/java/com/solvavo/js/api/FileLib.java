/*
 * Binds file operations in the voltmx.io namespace to FileHandle objects. createInstance wraps a
 * String path or a File in a FileHandle that carries the script handle. execute expects that
 * FileHandle at args[0], reads optional positional arguments, calls the FileHandle method of the
 * same name and logs entry and exit at level 1. A non-null result is returned in a one-element
 * array; remove, null results and unknown names return null.
 */
package com.solvavo.js.api;

import com.solvavo.android.KonyApplication;
import com.solvavo.api.io.FileHandle;
import com.solvavo.libintf.JSLibrary;
import com.solvavo.vm.LuaError;

import java.io.File;
import java.util.Objects;

public final class FileLib
extends JSLibrary {
    /**
     * Names reported by getMethods. Each one has a matching branch in execute.
     */
    private static final String[] methodNames = new String[]{"copyTo", "moveTo", "remove", "rename", "createFile", "createDirectory", "exists", "getFilesList", "isFile", "isDirectory", "read", "write"};

    @Override
    public final String[] getMethods() {
        return methodNames;
    }

    @Override
    public final String getNameSpace() {
        return "voltmx.io";
    }

    @Override
    public final Object[] execute(String method, Object[] args) {
        int argCount = args.length;
        Object result = null;
        KonyApplication.getKonyLoggerInstance().log(1, "JSFileLib", " ENTRY voltmx.io.file." + method);
        // If the first argument is not a FileHandle, the cast throws ClassCastException before the
        // null check below is reached.
        FileHandle fileHandle = (FileHandle)(argCount > 0 ? args[0] : null);
        if (fileHandle == null) {
            KonyApplication.getKonyLoggerInstance().log(1, "JSFileLib", " EXIT voltmx.io.file." + method + " via invalid args");
            throw new LuaError("File object cannot be null", 100);
        }
        String methodName = method.intern();
        if (Objects.equals(methodName, "copyTo")) {
            // A missing destination or new name is passed to FileHandle as null. A non-String
            // value at these positions throws ClassCastException.
            String destDir = (String)(argCount >= 2 ? args[1] : null);
            String newName = (String)(argCount >= 3 ? args[2] : null);
            result = fileHandle.copyTo(destDir, newName);
            KonyApplication.getKonyLoggerInstance().log(1, "JSFileLib", " EXIT voltmx.io.file." + method);
        } else if (Objects.equals(methodName, "moveTo")) {
            String destDir = (String)(argCount >= 2 ? args[1] : null);
            String newName = (String)(argCount >= 3 ? args[2] : null);
            result = fileHandle.moveTo(destDir, newName);
            KonyApplication.getKonyLoggerInstance().log(1, "JSFileLib", " EXIT voltmx.io.file." + method);
        } else if (Objects.equals(methodName, "remove")) {
            // recursive defaults to false when only the file is given. A value that is present but
            // not a Boolean fails the cast.
            Boolean recursive = argCount >= 2 ? (Boolean)args[1] : Boolean.FALSE;
            // The return value of remove is not kept, so result stays null and the script gets
            // nothing back.
            fileHandle.remove(recursive);
            KonyApplication.getKonyLoggerInstance().log(1, "JSFileLib", " EXIT voltmx.io.file." + method);
        } else if (Objects.equals(methodName, "rename")) {
            String newName = (String)(argCount >= 2 ? args[1] : null);
            result = fileHandle.rename(newName);
            KonyApplication.getKonyLoggerInstance().log(1, "JSFileLib", " EXIT voltmx.io.file." + method);
        } else if (Objects.equals(methodName, "createFile")) {
            result = fileHandle.createFile();
            KonyApplication.getKonyLoggerInstance().log(1, "JSFileLib", " EXIT voltmx.io.file." + method);
        } else if (Objects.equals(methodName, "createDirectory")) {
            result = fileHandle.createDirectory();
            KonyApplication.getKonyLoggerInstance().log(1, "JSFileLib", " EXIT voltmx.io.file." + method);
        } else if (Objects.equals(methodName, "exists")) {
            result = fileHandle.exists();
            KonyApplication.getKonyLoggerInstance().log(1, "JSFileLib", " EXIT voltmx.io.file." + method);
        } else if (Objects.equals(methodName, "getFilesList")) {
            result = fileHandle.getFilesList();
            KonyApplication.getKonyLoggerInstance().log(1, "JSFileLib", " EXIT voltmx.io.file." + method);
        } else if (Objects.equals(methodName, "isFile")) {
            result = fileHandle.isFile();
            KonyApplication.getKonyLoggerInstance().log(1, "JSFileLib", " EXIT voltmx.io.file." + method);
        } else if (Objects.equals(methodName, "isDirectory")) {
            result = fileHandle.isDirectory();
            KonyApplication.getKonyLoggerInstance().log(1, "JSFileLib", " EXIT voltmx.io.file." + method);
        } else if (Objects.equals(methodName, "read")) {
            result = fileHandle.read();
            KonyApplication.getKonyLoggerInstance().log(1, "JSFileLib", " EXIT voltmx.io.file." + method);
        } else if (Objects.equals(methodName, "write")) {
            // data is passed through without a type check. append defaults to false, so a call
            // with two arguments overwrites rather than appends.
            Object data = argCount >= 2 ? args[1] : null;
            Boolean append = argCount >= 3 ? (Boolean)args[2] : Boolean.FALSE;
            result = fileHandle.write(data, append);
            KonyApplication.getKonyLoggerInstance().log(1, "JSFileLib", " EXIT voltmx.io.file." + method);
        }
        // Only null is dropped. A false result from exists or isFile still comes back as a
        // one-element array.
        if (result != null) {
            return new Object[]{result};
        }
        return null;
    }

    @Override
    public final Object createInstance(Object[] args, long handle) {
        // With no arguments, or with a first argument that is neither a String nor a File, no
        // FileHandle is created and null is returned.
        if (args.length > 0) {
            Object pathOrFile = args[0];
            if (pathOrFile instanceof String) {
                return new FileHandle((String)pathOrFile, handle);
            }
            if (pathOrFile instanceof File) {
                return new FileHandle((File)pathOrFile, handle);
            }
        }
        return null;
    }
}
