/*
 * Unpacks a zip archive into a target folder by streaming each entry through an 8 KB buffer.
 * Directory entries become folders, and entries that would land outside the target are skipped.
 * Any IOException is rethrown as a LuaError.
 */
package com.solvavo.android;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import com.solvavo.vm.LuaError;

public final class ZipUtil {
    private ZipUtil() {
    }

    /** Extracts every entry of the zip file under the target folder. */
    public static void unzip(File source, String targetFolderPath) {
        File target = new File(targetFolderPath);
        try (ZipFile zip = new ZipFile(source)) {
            // The trailing separator stops a sibling such as /out2 from passing the prefix check
            // for /out.
            String root = target.getCanonicalPath() + File.separator;
            for (Enumeration<? extends ZipEntry> entries = zip.entries(); entries.hasMoreElements(); ) {
                ZipEntry entry = entries.nextElement();
                File file = new File(target, entry.getName());
                // An entry named ../a.txt resolves outside root, so it is skipped rather than
                // written.
                if (!file.getCanonicalPath().startsWith(root)) {
                    continue;
                }
                if (entry.isDirectory()) {
                    file.mkdirs();
                    continue;
                }
                // Archives may list files without their directory entries, so the parents are
                // created here.
                file.getParentFile().mkdirs();
                try (InputStream in = zip.getInputStream(entry); OutputStream out = new FileOutputStream(file)) {
                    byte[] buffer = new byte[8192];
                    for (int n; (n = in.read(buffer)) > 0; ) {
                        out.write(buffer, 0, n);
                    }
                }
            }
        } catch (IOException e) {
            // Code 100 carries the archive path and the I/O message.
            throw new LuaError(100, "Error", "Cannot unzip " + source + ": " + e.getMessage());
        }
    }
}
