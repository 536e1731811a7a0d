/*
 * Tests the script-side voltmx.io API against the app's real files directory under Robolectric. It
 * checks script results from Launcher.run and, where useful, the bytes on disk through java.nio.
 * startApp puts the files path into the script variable dir, so every test works beneath that
 * folder. The tests cover writing and reading back, copy, move, rename, listing and removal, and
 * queries for app folders, external storage state and storage statistics.
 */
package com.ralrarel.mpaproduction;

import static com.ralrarel.mpaproduction.Launcher.error;
import static com.ralrarel.mpaproduction.Launcher.run;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import com.solvavo.android.KonyMain;
import com.solvavo.api.io.FileHandle;
import com.solvavo.api.io.RawBytes;
import com.solvavo.vm.LuaTable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class FileTest {
    private String data;

    @Before
    public void startApp() throws Exception {
        Launcher.start();
        // Read after Launcher.start, so the app context exists. The same absolute path is compared
        // with script results below.
        data = KonyMain.getAppContext().getFilesDir().getAbsolutePath();
        run("var io = voltmx.io, dir = '" + data + "';");
    }

    @Test
    public void fileIsCreatedWrittenAndReadBack() throws Exception {
        // exists is taken before createFile, so the first word is false. write with true as its
        // second argument appends, giving "hello world" rather than " world".
        assertEquals("false true true hello world", run("var f = io.getFile(dir + '/t.txt'); var e = f.exists();"
                + " [e, f.createFile(), f.write('hello'), f.write(' world', true) && f.read().readAsText()].join(' ')"));
        // Reading the file from Java shows the script wrote into the real files directory.
        assertEquals("hello world", new String(Files.readAllBytes(new File(data, "t.txt").toPath())));
        // f.read() hands a RawBytes to Java, and the test expects content type 1000 for bytes read
        // from a file.
        RawBytes bytes = (RawBytes) run("f.read()");
        assertEquals(1000, bytes.getContentType());
        assertEquals("t.txt " + data + "/t.txt true false", run("[f.name, f.fullPath, f.isFile(), f.isDirectory()].join(' ')"));
        // new voltmx.io.File works like io.getFile. Writing the RawBytes decoded from base64 and
        // reading them as text is expected to give "hi".
        assertEquals("hi", run("var g = new voltmx.io.File(dir + '/g.bin'); g.write(voltmx.convertToRawBytes('aGk='));"
                + " g.read().readAsText()"));
        // A write without append replaces the contents. Writing a number returns false and leaves
        // "new" in place, which the next line checks.
        assertEquals("true false", run("[f.write('new'), f.write(5)].join(' ')"));
        assertEquals("new", run("f.read().readAsText()"));
    }

    @Test
    public void filesAreCopiedMovedRenamedListedAndRemoved() throws Exception {
        // d is a folder and f a file inside it, and the copy, move and removal steps below use
        // them in order.
        run("var d = io.getFile(dir + '/d'); d.createDirectory(); var f = io.getFile(dir + '/d/a.txt'); f.write('A');");
        assertEquals("b.txt A", run("var c = f.copyTo(dir + '/d', 'b.txt'); c.name + ' ' + c.read().readAsText()"));
        assertEquals("true c.txt", run("[c.rename('c.txt'), c.name].join(' ')"));
        // The listing holds a.txt and the renamed c.txt, so both the copy and the rename stayed
        // inside d.
        assertEquals("a.txt,c.txt", run("d.getFilesList().map(function(x){ return x.name; }).join()"));
        // moveTo puts a.txt into sub, and f no longer exists at its old path. The last two parts
        // of fullPath name the new folder and file.
        assertEquals("sub a.txt false", run("var s = io.getFile(dir + '/sub'); s.createDirectory();"
                + " var m = f.moveTo(dir + '/sub'); [m.fullPath.split('/').slice(-2).join(' '), f.exists()].join(' ')"));
        // Copying folder d copies its contents too. After the move d holds only c.txt, whose text
        // is A.
        assertEquals("A", run("d.copyTo(dir + '/sub').getFilesList()[0].read().readAsText()"));
        // remove with no argument leaves the non-empty folder in place, while remove(true) deletes
        // it with its contents.
        assertEquals("true false", run("d.remove(); var kept = d.exists(); d.remove(true); [kept, d.exists()].join(' ')"));
        // f was moved away, so copying, reading and listing its old path all give undefined rather
        // than throwing.
        assertEquals(true, run("f.copyTo(dir) === undefined && f.read() === undefined && f.getFilesList() === undefined"));
        // A File built from a number raises code 100 when it is used.
        assertEquals("100 File object cannot be null", error("new voltmx.io.File(5).exists()"));
    }

    @Test
    public void fileSystemGivesTheAppFoldersAndStorageFacts() throws Exception {
        assertEquals(data + " " + KonyMain.getAppContext().getCacheDir().getAbsolutePath(),
                run("io.getDataDirectoryPath() + ' ' + io.getCacheDirectoryPath()"));
        // The database folder is the parent of any database path the context gives.
        assertEquals(KonyMain.getAppContext().getDatabasePath("x").getParent(), run("io.getDatabaseDirectoryPath()"));
        assertEquals(KonyMain.getAppContext().getNoBackupFilesDir().getAbsolutePath(), run("io.getNoBackupFilesDir()"));
        // getFile with no path gives undefined, and the path of an existing folder gives a
        // directory.
        assertEquals(true, run("io.getFile() === undefined && io.getFile(dir).isDirectory()"));
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        assertEquals("true mounted", run("io.isExternalStorageAvailable() + ' ' + io.getExternalStorageState()"));
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        assertEquals("false removed", run("io.isExternalStorageAvailable() + ' ' + io.getExternalStorageState()"));
        // Registers stats for dir of 100 total, 40 free and 30 available blocks. The script
        // reports bytes, so each figure is compared as a double times ShadowStatFs.BLOCK_SIZE, for
        // example 40 blocks become 40.0 * BLOCK_SIZE free bytes.
        ShadowStatFs.registerStats(data, 100, 40, 30);
        LuaTable stats = (LuaTable) run("io.getFileSystemStats(dir)");
        assertEquals(100.0 * ShadowStatFs.BLOCK_SIZE, stats.getTable("totalBytes"));
        assertEquals(40.0 * ShadowStatFs.BLOCK_SIZE, stats.getTable("freeBytes"));
        assertEquals(30.0 * ShadowStatFs.BLOCK_SIZE, stats.getTable("availableBytes"));
        // The raw folder is given as a resource URI built from the package name.
        assertEquals("android.resource://" + KonyMain.getAppContext().getPackageName() + "/raw", run("io.getRawDirectoryPath()"));
        // Copying a raw file that the app does not bundle returns false.
        assertEquals(false, run("io.copyBundledRawFileTo('none.mp3', dir + '/x.mp3')"));
        // getFile gives Java a FileHandle even for a path that has not been created.
        assertTrue(run("io.getFile(dir + '/x')") instanceof FileHandle);
    }
}
