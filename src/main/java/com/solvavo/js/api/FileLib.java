package com.solvavo.js.api;

import com.solvavo.android.KonyApplication;
import com.solvavo.api.io.FileHandle;
import com.solvavo.libintf.JSLibrary;
import com.solvavo.vm.LuaError;

import java.io.File;
import java.util.Objects;

/**
 * Script binding for voltmx.io file operations on the FileHandle passed as the first argument.
 */
public final class FileLib
extends JSLibrary {
    private static final String[] methodNames = new String[]{"copyTo", "moveTo", "remove", "rename", "createFile", "createDirectory", "exists", "getFilesList", "isFile", "isDirectory", "read", "write"};

    @Override
    public final String[] getMethods() {
        return methodNames;
    }

    @Override
    public final String getNameSpace() {
        return "voltmx.io";
    }

    /**
     * A missing or null handle raises LuaError code 100 before any method runs. A first argument
     * of another type fails at the cast.
     */
    @Override
    public final Object[] execute(String string, Object[] objectArray) {
        int argCount = objectArray.length;
        Object object = null;
        // ENTRY and EXIT log lines pair up per call. An unknown method name logs ENTRY with no
        // EXIT and returns null.
        KonyApplication.getKonyLoggerInstance().log(1, "JSFileLib", " ENTRY voltmx.io.file." + string);
        FileHandle fileHandle = (FileHandle)(argCount > 0 ? objectArray[0] : null);
        if (fileHandle == null) {
            KonyApplication.getKonyLoggerInstance().log(1, "JSFileLib", " EXIT voltmx.io.file." + string + " via invalid args");
            throw new LuaError("File object cannot be null", 100);
        }
        String methodName = string.intern();
        if (Objects.equals(methodName, "copyTo")) {
            // Omitted optional arguments become null. An argument of another type fails the String
            // cast.
            String destDir = (String)(argCount >= 2 ? objectArray[1] : null);
            String newName = (String)(argCount >= 3 ? objectArray[2] : null);
            object = fileHandle.copyTo(destDir, newName);
            KonyApplication.getKonyLoggerInstance().log(1, "JSFileLib", " EXIT voltmx.io.file." + string);
        } else if (Objects.equals(methodName, "moveTo")) {
            String destDir = (String)(argCount >= 2 ? objectArray[1] : null);
            String newName = (String)(argCount >= 3 ? objectArray[2] : null);
            object = fileHandle.moveTo(destDir, newName);
            KonyApplication.getKonyLoggerInstance().log(1, "JSFileLib", " EXIT voltmx.io.file." + string);
        } else if (Objects.equals(methodName, "remove")) {
            // The flag defaults to false when omitted.
            Boolean recursive = argCount >= 2 ? (Boolean)objectArray[1] : Boolean.FALSE;
            fileHandle.remove(recursive);
            KonyApplication.getKonyLoggerInstance().log(1, "JSFileLib", " EXIT voltmx.io.file." + string);
        } else if (Objects.equals(methodName, "rename")) {
            String newName = (String)(argCount >= 2 ? objectArray[1] : null);
            object = fileHandle.rename(newName);
            KonyApplication.getKonyLoggerInstance().log(1, "JSFileLib", " EXIT voltmx.io.file." + string);
        } else if (Objects.equals(methodName, "createFile")) {
            object = fileHandle.createFile();
            KonyApplication.getKonyLoggerInstance().log(1, "JSFileLib", " EXIT voltmx.io.file." + string);
        } else if (Objects.equals(methodName, "createDirectory")) {
            object = fileHandle.createDirectory();
            KonyApplication.getKonyLoggerInstance().log(1, "JSFileLib", " EXIT voltmx.io.file." + string);
        } else if (Objects.equals(methodName, "exists")) {
            object = fileHandle.exists();
            KonyApplication.getKonyLoggerInstance().log(1, "JSFileLib", " EXIT voltmx.io.file." + string);
        } else if (Objects.equals(methodName, "getFilesList")) {
            object = fileHandle.getFilesList();
            KonyApplication.getKonyLoggerInstance().log(1, "JSFileLib", " EXIT voltmx.io.file." + string);
        } else if (Objects.equals(methodName, "isFile")) {
            object = fileHandle.isFile();
            KonyApplication.getKonyLoggerInstance().log(1, "JSFileLib", " EXIT voltmx.io.file." + string);
        } else if (Objects.equals(methodName, "isDirectory")) {
            object = fileHandle.isDirectory();
            KonyApplication.getKonyLoggerInstance().log(1, "JSFileLib", " EXIT voltmx.io.file." + string);
        } else if (Objects.equals(methodName, "read")) {
            object = fileHandle.read();
            KonyApplication.getKonyLoggerInstance().log(1, "JSFileLib", " EXIT voltmx.io.file." + string);
        } else if (Objects.equals(methodName, "write")) {
            Object data = argCount >= 2 ? objectArray[1] : null;
            // The flag defaults to false when omitted, and the data argument to null.
            Boolean append = argCount >= 3 ? (Boolean)objectArray[2] : Boolean.FALSE;
            object = fileHandle.write(data, append);
            KonyApplication.getKonyLoggerInstance().log(1, "JSFileLib", " EXIT voltmx.io.file." + string);
        }
        // A null result, including remove, which sets none, returns no values rather than a nil
        // slot.
        if (object != null) {
            return new Object[]{object};
        }
        return null;
    }

    /**
     * Accepts a path string or a File. Any other first argument, or none, gives null and no
     * instance.
     */
    @Override
    public final Object createInstance(Object[] objectArray, long handle) {
        if (objectArray.length > 0) {
            Object object = objectArray[0];
            if (object instanceof String) {
                return new FileHandle((String)object, handle);
            }
            if (object instanceof File) {
                return new FileHandle((File)object, handle);
            }
        }
        return null;
    }
}
