package com.solvavo.api.io;

import android.content.Context;
import android.os.Environment;
import android.os.StatFs;

import com.solvavo.android.KonyMain;
import com.solvavo.vm.LuaTable;
import com.solvavo.vmintf.KonyJSVM;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * The app's folders and the storage facts behind the voltmx.io file-system functions, from the
 * Context, Environment and StatFs. A path argument, where one is taken, is the first argument.
 */
public final class FileSystemPaths {
    /** The app's cache folder, set when the runtime starts. */
    public static String cacheDirectoryPath;

    private FileSystemPaths() {
    }

    private static Context context() {
        return KonyMain.getAppContext();
    }

    private static String path(File file) {
        return file == null ? null : file.getAbsolutePath();
    }

    private static LuaTable paths(File[] files) {
        LuaTable table = new LuaTable();
        for (File file : files) {
            table.add(file == null ? com.solvavo.vm.LuaNil.nil : file.getAbsolutePath());
        }
        return table;
    }

    /** The first argument as a String, or null. */
    private static String arg(Object[] args) {
        return args != null && args.length > 0 && args[0] instanceof String ? (String) args[0] : null;
    }

    /** A voltmx.io.File object for the path, or null when there is no path. */
    public static Object getFile(String path) {
        return path == null ? null : KonyJSVM.createJSObject("voltmx.io.File", new Object[]{path});
    }

    public static Object getDataDirectoryPath() {
        return path(context().getFilesDir());
    }

    public static Object getExternalStorageDirectoryPath() {
        return path(Environment.getExternalStorageDirectory());
    }

    /** The address of the app's bundled raw resources, to which a resource name is appended. */
    public static Object getRawDirectoryPath() {
        return "android.resource://" + context().getPackageName() + "/raw";
    }

    public static Object isExternalStorageAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    public static Object getDatabaseDirectoryPath() {
        return path(context().getDatabasePath("db").getParentFile());
    }

    /**
     * Copies the bundled raw resource named by the first argument (with or without its extension)
     * to the path in the second; true when copied, false when there is no such resource.
     */
    public static Object copyBundledRawFileTo(Object[] args) {
        String name = arg(args);
        if (name == null || args.length < 2 || !(args[1] instanceof String)) {
            return Boolean.FALSE;
        }
        int dot = name.lastIndexOf('.');
        int id = context().getResources().getIdentifier(dot < 0 ? name : name.substring(0, dot), "raw",
                context().getPackageName());
        if (id == 0) {
            return Boolean.FALSE;
        }
        try (InputStream in = context().getResources().openRawResource(id);
             OutputStream out = new FileOutputStream((String) args[1])) {
            in.transferTo(out);
            return Boolean.TRUE;
        } catch (IOException e) {
            return Boolean.FALSE;
        }
    }

    /** The app's external files folder of the type in the first argument (none: its root). */
    public static Object getExternalFilesDir(Object[] args) {
        return path(context().getExternalFilesDir(arg(args)));
    }

    public static Object getExternalFilesDirs(Object[] args) {
        return paths(context().getExternalFilesDirs(arg(args)));
    }

    public static Object getExternalCacheDir() {
        return path(context().getExternalCacheDir());
    }

    public static Object getExternalCacheDirs() {
        return paths(context().getExternalCacheDirs());
    }

    public static Object getNoBackupFilesDir() {
        return path(context().getNoBackupFilesDir());
    }

    /** Of the storage holding the path in the first argument, or of the primary storage. */
    public static Object isExternalStorageEmulated(Object[] args) {
        String p = arg(args);
        return p == null ? Environment.isExternalStorageEmulated() : Environment.isExternalStorageEmulated(new File(p));
    }

    public static Object isExternalStorageRemovable(Object[] args) {
        String p = arg(args);
        return p == null ? Environment.isExternalStorageRemovable() : Environment.isExternalStorageRemovable(new File(p));
    }

    public static Object isExternalStorageLegacy(Object[] args) {
        String p = arg(args);
        return p == null ? Environment.isExternalStorageLegacy() : Environment.isExternalStorageLegacy(new File(p));
    }

    public static Object getExternalStorageState(Object[] args) {
        String p = arg(args);
        return p == null ? Environment.getExternalStorageState() : Environment.getExternalStorageState(new File(p));
    }

    /** The total, free and available bytes of the file system holding the path (default: the data folder). */
    public static Object getFileSystemStats(Object[] args) {
        String p = arg(args);
        StatFs stats = new StatFs(p == null ? context().getFilesDir().getAbsolutePath() : p);
        LuaTable table = new LuaTable();
        table.setTable("totalBytes", (double) stats.getTotalBytes());
        table.setTable("freeBytes", (double) stats.getFreeBytes());
        table.setTable("availableBytes", (double) stats.getAvailableBytes());
        return table;
    }
}
