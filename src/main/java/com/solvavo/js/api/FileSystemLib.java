package com.solvavo.js.api;

import com.solvavo.android.KonyApplication;
import com.solvavo.api.io.FileSystemPaths;
import com.solvavo.libintf.JSLibrary;

import java.util.Objects;

/**
 * Binding for the voltmx.io filesystem functions. Each one is a lookup on FileSystemPaths.
 */
public final class FileSystemLib
        extends JSLibrary {
    @Override
    public final String getNameSpace() {
        return "voltmx.io";
    }

    @Override
    public final Object[] execute(String string, Object[] objectArray) {
        // Unlike FileLib, objectArray may be null for getFile. The other branches pass it on as
        // given.
        KonyApplication.getKonyLoggerInstance().log(1, "JSFileSystemLib", " ENTRY voltmx.io.filesystem." + string);
        String methodName = string.intern();
        Object object;
        if (Objects.equals(methodName, "getFile")) {
            // getFile receives null when no argument is given. A non-string first argument fails
            // the cast.
            object = FileSystemPaths.getFile((String)(objectArray != null && objectArray.length > 0 ? objectArray[0] : null));
            KonyApplication.getKonyLoggerInstance().log(1, "JSFileSystemLib", " EXIT voltmx.io.filesystem." + string);
        } else if (Objects.equals(methodName, "getCacheDirectoryPath")) {
            // The cache path is read from a field, not computed, so it is whatever that field
            // holds at call time.
            object = FileSystemPaths.cacheDirectoryPath;
            KonyApplication.getKonyLoggerInstance().log(1, "JSFileSystemLib", " EXIT voltmx.io.filesystem." + string);
        } else if (Objects.equals(methodName, "getDataDirectoryPath")) {
            object = FileSystemPaths.getDataDirectoryPath();
            KonyApplication.getKonyLoggerInstance().log(1, "JSFileSystemLib", " EXIT voltmx.io.filesystem." + string);
        } else if (Objects.equals(methodName, "")) {
            KonyApplication.getKonyLoggerInstance().log(1, "JSFileSystemLib", " EXIT voltmx.io.filesystem." + string);
            object = "";
        } else if (Objects.equals(methodName, "getExternalStorageDirectoryPath")) {
            object = FileSystemPaths.getExternalStorageDirectoryPath();
            KonyApplication.getKonyLoggerInstance().log(1, "JSFileSystemLib", " EXIT voltmx.io.filesystem." + string);
        } else if (Objects.equals(methodName, "getRawDirectoryPath")) {
            object = FileSystemPaths.getRawDirectoryPath();
            KonyApplication.getKonyLoggerInstance().log(1, "JSFileSystemLib", " EXIT voltmx.io.filesystem." + string);
        } else if (!Objects.equals(methodName, "")) {
            if (Objects.equals(methodName, "isExternalStorageAvailable")) {
                object = FileSystemPaths.isExternalStorageAvailable();
                KonyApplication.getKonyLoggerInstance().log(1, "JSFileSystemLib", " EXIT voltmx.io.filesystem." + string);
            } else if (Objects.equals(methodName, "getDatabaseDirectoryPath")) {
                object = FileSystemPaths.getDatabaseDirectoryPath();
                KonyApplication.getKonyLoggerInstance().log(1, "JSFileSystemLib", " EXIT voltmx.io.filesystem." + string);
            } else if (Objects.equals(methodName, "copyBundledRawFileTo")) {
                // These calls pass the whole argument array, so FileSystemPaths does any argument
                // checking.
                object = FileSystemPaths.copyBundledRawFileTo(objectArray);
                KonyApplication.getKonyLoggerInstance().log(1, "JSFileSystemLib", " EXIT voltmx.io.filesystem." + string);
            } else if (Objects.equals(methodName, "getExternalFilesDir")) {
                object = FileSystemPaths.getExternalFilesDir(objectArray);
                KonyApplication.getKonyLoggerInstance().log(1, "JSFileSystemLib", " EXIT voltmx.io.filesystem." + string);
            } else if (Objects.equals(methodName, "getExternalFilesDirs")) {
                object = FileSystemPaths.getExternalFilesDirs(objectArray);
                KonyApplication.getKonyLoggerInstance().log(1, "JSFileSystemLib", " EXIT voltmx.io.filesystem." + string);
            } else if (Objects.equals(methodName, "isExternalStorageEmulated")) {
                object = FileSystemPaths.isExternalStorageEmulated(objectArray);
                KonyApplication.getKonyLoggerInstance().log(1, "JSFileSystemLib", " EXIT voltmx.io.filesystem." + string);
            } else if (Objects.equals(methodName, "isExternalStorageRemovable")) {
                object = FileSystemPaths.isExternalStorageRemovable(objectArray);
                KonyApplication.getKonyLoggerInstance().log(1, "JSFileSystemLib", " EXIT voltmx.io.filesystem." + string);
            } else if (Objects.equals(methodName, "getExternalCacheDir")) {
                object = FileSystemPaths.getExternalCacheDir();
                KonyApplication.getKonyLoggerInstance().log(1, "JSFileSystemLib", " EXIT voltmx.io.filesystem." + string);
            } else if (Objects.equals(methodName, "getExternalCacheDirs")) {
                object = FileSystemPaths.getExternalCacheDirs();
                KonyApplication.getKonyLoggerInstance().log(1, "JSFileSystemLib", " EXIT voltmx.io.filesystem." + string);
            } else if (Objects.equals(methodName, "getNoBackupFilesDir")) {
                object = FileSystemPaths.getNoBackupFilesDir();
                KonyApplication.getKonyLoggerInstance().log(1, "JSFileSystemLib", " EXIT voltmx.io.filesystem." + string);
            } else if (Objects.equals(methodName, "getExternalStorageState")) {
                object = FileSystemPaths.getExternalStorageState(objectArray);
                KonyApplication.getKonyLoggerInstance().log(1, "JSFileSystemLib", " EXIT voltmx.io.filesystem." + string);
            } else if (Objects.equals(methodName, "getFileSystemStats")) {
                object = FileSystemPaths.getFileSystemStats(objectArray);
                KonyApplication.getKonyLoggerInstance().log(1, "JSFileSystemLib", " EXIT voltmx.io.filesystem." + string);
            } else if (Objects.equals(methodName, "isExternalStorageLegacy")) {
                object = FileSystemPaths.isExternalStorageLegacy(objectArray);
                KonyApplication.getKonyLoggerInstance().log(1, "JSFileSystemLib", " EXIT voltmx.io.filesystem." + string);
            } else {
                object = null;
            }
        } else {
            KonyApplication.getKonyLoggerInstance().log(1, "JSFileSystemLib", " EXIT voltmx.io.filesystem." + string);
            object = "";
        }
        // A null result, or an unknown method name, returns no values.
        if (object != null) {
            return new Object[]{object};
        }
        return null;
    }
}
