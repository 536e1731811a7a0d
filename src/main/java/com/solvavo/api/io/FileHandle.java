package com.solvavo.api.io;

import com.solvavo.android.KonyApplication;
import com.solvavo.vm.LuaTable;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

/**
 * The peer of voltmx.io.File, on java.io.File. Its script properties name and fullPath tell which
 * file it stands for.
 */
public final class FileHandle extends KonyFile {
    private static final String TAG = "FileHandle";

    public FileHandle(String path, long handle) {
        this(new File(path), handle);
    }

    public FileHandle(File file, long handle) {
        this.file = file;
        this.nativeHandle = handle;
    }

    @Override
    public Object getTable(Object key) {
        if ("name".equals(key)) {
            return file.getName();
        }
        if ("fullPath".equals(key)) {
            return file.getAbsolutePath();
        }
        return super.getTable(key);
    }

    /** Copies the file or folder into destDir, under newName when given; the copy, or null. */
    public final Object copyTo(String destDir, String newName) {
        File dest = target(destDir, newName);
        try {
            copy(file, dest);
            return new FileHandle(dest, 0);
        } catch (IOException e) {
            KonyApplication.getKonyLoggerInstance().log(2, TAG, "copyTo failed: " + e);
            return null;
        }
    }

    /** Moves the file or folder into destDir, under newName when given; the moved file, or null. */
    public final Object moveTo(String destDir, String newName) {
        File dest = target(destDir, newName);
        try {
            Files.move(file.toPath(), dest.toPath());
            return new FileHandle(dest, 0);
        } catch (IOException e) {
            KonyApplication.getKonyLoggerInstance().log(2, TAG, "moveTo failed: " + e);
            return null;
        }
    }

    /** Deletes the file, or the folder with all it holds when recursive; a full folder stays otherwise. */
    public final void remove(Boolean recursive) {
        if (Boolean.TRUE.equals(recursive)) {
            delete(file);
        } else {
            file.delete();
        }
    }

    /** Renames the file in its folder; this object then stands for the new name. */
    public final Object rename(String newName) {
        if (newName == null) {
            return Boolean.FALSE;
        }
        File renamed = new File(file.getParentFile(), newName);
        if (!file.renameTo(renamed)) {
            return Boolean.FALSE;
        }
        file = renamed;
        return Boolean.TRUE;
    }

    public final Object createFile() {
        try {
            return file.createNewFile();
        } catch (IOException e) {
            return Boolean.FALSE;
        }
    }

    public final Object createDirectory() {
        return file.mkdirs();
    }

    public final Object exists() {
        return file.exists();
    }

    public final Object isFile() {
        return file.isFile();
    }

    public final Object isDirectory() {
        return file.isDirectory();
    }

    /** The folder's files sorted by name, or null when this is no folder. */
    public final Object getFilesList() {
        File[] files = file.listFiles();
        if (files == null) {
            return null;
        }
        Arrays.sort(files);
        LuaTable list = new LuaTable();
        for (File f : files) {
            list.add(new FileHandle(f, 0));
        }
        return list;
    }

    /** The file's content as RawBytes held as the file, or null when there is no such file. */
    public final Object read() {
        return file.isFile() ? new RawBytes(file, 0) : null;
    }

    /** Writes text (UTF-8) or RawBytes, appending when asked; true when written. */
    public final Object write(Object data, Boolean append) {
        byte[] bytes = data instanceof String ? ((String) data).getBytes(StandardCharsets.UTF_8)
                : data instanceof RawBytes ? ((RawBytes) data).getBytes() : null;
        if (bytes == null) {
            return Boolean.FALSE;
        }
        try (OutputStream out = new FileOutputStream(file, Boolean.TRUE.equals(append))) {
            out.write(bytes);
            return Boolean.TRUE;
        } catch (IOException e) {
            KonyApplication.getKonyLoggerInstance().log(2, TAG, "write failed: " + e);
            return Boolean.FALSE;
        }
    }

    private File target(String destDir, String newName) {
        return new File(destDir == null ? file.getParentFile() : new File(destDir),
                newName == null ? file.getName() : newName);
    }

    private static void copy(File from, File to) throws IOException {
        if (from.isDirectory()) {
            if (!to.mkdirs() && !to.isDirectory()) {
                throw new IOException("cannot make " + to);
            }
            for (File child : from.listFiles()) {
                copy(child, new File(to, child.getName()));
            }
        } else {
            Files.copy(from.toPath(), to.toPath());
        }
    }

    private static void delete(File f) {
        File[] children = f.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        f.delete();
    }
}
