/*
 * Routes voltmx.io filesystem calls by method name to static FileSystemPaths members, logging
 * entry and exit at level 1 under the filesystem tag. Most getters call FileSystemPaths with no
 * arguments; getFile passes one string; several other branches pass the raw args array on. A
 * non-null result comes back in a one-element array, and an unknown name ends with null. The class
 * overrides only getNameSpace and execute.
 */
package com.solvavo.js.api;

import com.solvavo.android.KonyApplication;
import com.solvavo.api.io.FileSystemPaths;
import com.solvavo.libintf.JSLibrary;

import java.util.Objects;

public final class FileSystemLib
        extends JSLibrary {
    @Override
    public final String getNameSpace() {
        return "voltmx.io";
    }

    @Override
    public final Object[] execute(String method, Object[] args) {
        // Unlike FileLib, args may be null for getFile. The other branches pass it on as
        // given.
        KonyApplication.getKonyLoggerInstance().log(1, "JSFileSystemLib", " ENTRY voltmx.io.filesystem." + method);
        // The comparisons below use equals, so a name must match exactly, case included.
        String methodName = method.intern();
        Object result;
        if (Objects.equals(methodName, "getFile")) {
            // A missing first argument becomes null for getFile. A non-String first argument
            // throws ClassCastException.
            result = FileSystemPaths.getFile((String)(args != null && args.length > 0 ? args[0] : null));
            KonyApplication.getKonyLoggerInstance().log(1, "JSFileSystemLib", " EXIT voltmx.io.filesystem." + method);
        } else if (Objects.equals(methodName, "getCacheDirectoryPath")) {
            // cacheDirectoryPath is read as a field, not through a method, so the result is
            // whatever the field holds at the time of the call.
            result = FileSystemPaths.cacheDirectoryPath;
            KonyApplication.getKonyLoggerInstance().log(1, "JSFileSystemLib", " EXIT voltmx.io.filesystem." + method);
        } else if (Objects.equals(methodName, "getDataDirectoryPath")) {
            result = FileSystemPaths.getDataDirectoryPath();
            KonyApplication.getKonyLoggerInstance().log(1, "JSFileSystemLib", " EXIT voltmx.io.filesystem." + method);
        } else if (Objects.equals(methodName, "")) {
            KonyApplication.getKonyLoggerInstance().log(1, "JSFileSystemLib", " EXIT voltmx.io.filesystem." + method);
            result = "";
        } else if (Objects.equals(methodName, "getExternalStorageDirectoryPath")) {
            result = FileSystemPaths.getExternalStorageDirectoryPath();
            KonyApplication.getKonyLoggerInstance().log(1, "JSFileSystemLib", " EXIT voltmx.io.filesystem." + method);
        } else if (Objects.equals(methodName, "getRawDirectoryPath")) {
            result = FileSystemPaths.getRawDirectoryPath();
            KonyApplication.getKonyLoggerInstance().log(1, "JSFileSystemLib", " EXIT voltmx.io.filesystem." + method);
        } else if (!Objects.equals(methodName, "")) {
            if (Objects.equals(methodName, "isExternalStorageAvailable")) {
                result = FileSystemPaths.isExternalStorageAvailable();
                KonyApplication.getKonyLoggerInstance().log(1, "JSFileSystemLib", " EXIT voltmx.io.filesystem." + method);
            } else if (Objects.equals(methodName, "getDatabaseDirectoryPath")) {
                result = FileSystemPaths.getDatabaseDirectoryPath();
                KonyApplication.getKonyLoggerInstance().log(1, "JSFileSystemLib", " EXIT voltmx.io.filesystem." + method);
            } else if (Objects.equals(methodName, "copyBundledRawFileTo")) {
                // copyBundledRawFileTo and the later branches that take args get the whole array,
                // with the method's own parameters still at their original positions.
                result = FileSystemPaths.copyBundledRawFileTo(args);
                KonyApplication.getKonyLoggerInstance().log(1, "JSFileSystemLib", " EXIT voltmx.io.filesystem." + method);
            } else if (Objects.equals(methodName, "getExternalFilesDir")) {
                result = FileSystemPaths.getExternalFilesDir(args);
                KonyApplication.getKonyLoggerInstance().log(1, "JSFileSystemLib", " EXIT voltmx.io.filesystem." + method);
            } else if (Objects.equals(methodName, "getExternalFilesDirs")) {
                result = FileSystemPaths.getExternalFilesDirs(args);
                KonyApplication.getKonyLoggerInstance().log(1, "JSFileSystemLib", " EXIT voltmx.io.filesystem." + method);
            } else if (Objects.equals(methodName, "isExternalStorageEmulated")) {
                result = FileSystemPaths.isExternalStorageEmulated(args);
                KonyApplication.getKonyLoggerInstance().log(1, "JSFileSystemLib", " EXIT voltmx.io.filesystem." + method);
            } else if (Objects.equals(methodName, "isExternalStorageRemovable")) {
                result = FileSystemPaths.isExternalStorageRemovable(args);
                KonyApplication.getKonyLoggerInstance().log(1, "JSFileSystemLib", " EXIT voltmx.io.filesystem." + method);
            } else if (Objects.equals(methodName, "getExternalCacheDir")) {
                // The external cache and no-backup getters ignore any arguments the script passes.
                result = FileSystemPaths.getExternalCacheDir();
                KonyApplication.getKonyLoggerInstance().log(1, "JSFileSystemLib", " EXIT voltmx.io.filesystem." + method);
            } else if (Objects.equals(methodName, "getExternalCacheDirs")) {
                result = FileSystemPaths.getExternalCacheDirs();
                KonyApplication.getKonyLoggerInstance().log(1, "JSFileSystemLib", " EXIT voltmx.io.filesystem." + method);
            } else if (Objects.equals(methodName, "getNoBackupFilesDir")) {
                result = FileSystemPaths.getNoBackupFilesDir();
                KonyApplication.getKonyLoggerInstance().log(1, "JSFileSystemLib", " EXIT voltmx.io.filesystem." + method);
            } else if (Objects.equals(methodName, "getExternalStorageState")) {
                result = FileSystemPaths.getExternalStorageState(args);
                KonyApplication.getKonyLoggerInstance().log(1, "JSFileSystemLib", " EXIT voltmx.io.filesystem." + method);
            } else if (Objects.equals(methodName, "getFileSystemStats")) {
                // getFileSystemStats gets the raw args, so reading any path or volume argument
                // from it is left to FileSystemPaths.
                result = FileSystemPaths.getFileSystemStats(args);
                KonyApplication.getKonyLoggerInstance().log(1, "JSFileSystemLib", " EXIT voltmx.io.filesystem." + method);
            } else if (Objects.equals(methodName, "isExternalStorageLegacy")) {
                result = FileSystemPaths.isExternalStorageLegacy(args);
                KonyApplication.getKonyLoggerInstance().log(1, "JSFileSystemLib", " EXIT voltmx.io.filesystem." + method);
            } else {
                // An unknown name leaves result null, so execute returns null, and that call logs
                // ENTRY with no matching EXIT line.
                result = null;
            }
        } else {
            KonyApplication.getKonyLoggerInstance().log(1, "JSFileSystemLib", " EXIT voltmx.io.filesystem." + method);
            result = "";
        }
        // Only null is dropped. A false Boolean from isExternalStorageAvailable still comes back
        // wrapped as a one-element array.
        if (result != null) {
            return new Object[]{result};
        }
        return null;
    }
}
