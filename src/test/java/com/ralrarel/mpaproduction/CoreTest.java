/*
 * Covers the core services of the script runtime after Launcher.start: the activity and a first
 * script, voltmx.type, base64 conversion, main and worker thread dispatch, and the
 * uncaught-exception handler. It also checks that the runtime survives activity recreation,
 * voltmx.io.unzip and RawBytes objects. Values set by one run call stay visible to later calls
 * within a test.
 */
package com.ralrarel.mpaproduction;

import static com.ralrarel.mpaproduction.Launcher.run;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import app.imaging.WidgetContainer;

import com.solvavo.android.KonyMain;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class CoreTest {

    @Before
    public void startApp() {
        Launcher.start();
    }

    @Test
    public void appStartsAndRunsAScript() throws Exception {
        // The activity context is the app's MPAMobile activity.
        assertTrue(KonyMain.getActivityContext() instanceof MPAMobile);
        assertEquals("ok", run("voltmx.print('hello'); 'ok'"));
    }

    @Test
    public void voltmxTypeAndBase64RoundTrip() throws Exception {
        // Each kind of value gets its own name, and null is reported as null rather than object.
        assertEquals("string number boolean function object null",
                run("[voltmx.type('a'), voltmx.type(1), voltmx.type(true), voltmx.type(function(){}),"
                        + " voltmx.type({}), voltmx.type(null)].join(' ')"));
        // Turning base64 into raw bytes and back gives the same text through both converters.
        assertEquals("aGk=", run("voltmx.convertToBase64(voltmx.convertToRawBytes('aGk='))"));
        assertEquals("aGk=", run("voltmx.convertRawBytes(voltmx.convertToRawBytes('aGk='))"));
    }

    @Test
    public void runOnMainAndWorkerThreadCallTheFunctionWithItsArgument() throws Exception {
        // The worker may finish in either order, so results are sorted before the check; a
        // non-function passed to runOnMainThread adds nothing and does not fail the script.
        run("var got = []; voltmx.runOnMainThread(function(a){ got.push(a); }, 5);"
                + " voltmx.runOnWorkerThread(function(a){ got.push(a); }, 6);"
                + " voltmx.runOnMainThread('notfn'); voltmx.exitNativeSplashScreen();");
        assertEquals("5,6", run("got.sort().join()"));
    }

    @Test
    public void uncaughtErrorsReachTheHandler() throws Exception {
        run("var seen; var h = function(e){ seen = e.message || e; }; voltmx.lang.setUncaughtExceptionHandler(h);");
        assertEquals(true, run("voltmx.lang.getUncaughtExceptionHandler() === h"));
        // The failing run throws in Java, and the handler still records the message.
        try {
            run("throw new Error('boom')");
        } catch (Exception expected) {
            // the script run fails, and the handler is told
        }
        assertEquals("boom", run("seen"));
        // openURLAsync with no arguments hits an out-of-bounds fault in Java, which a script
        // try/catch receives as an error with that message.
        assertTrue(((String) run("try { window.openURLAsync(); } catch (e) { e.message }")).contains("OutOfBounds"));
        try {
            run("window.openURLAsync()");
        } catch (Exception expected) {
            // a library's Java fault is a script error like any other
        }
        assertTrue(((String) run("seen")).contains("OutOfBounds"));
        // Clearing the handler with null makes the getter return undefined.
        assertEquals(true, run("voltmx.lang.setUncaughtExceptionHandler(null);"
                + " voltmx.lang.getUncaughtExceptionHandler() === undefined"));
    }

    @Test
    public void recreatedActivityKeepsTheRunningScriptAndShowsItsForm() throws Exception {
        // show attaches the form's view to the activity before the recreation.
        run("var kept = 1; var f = new voltmx.ui.form({id: 'f'}); f.show()");
        KonyMain first = KonyMain.getActivityContext();
        Object vm = KonyMain.getRuntime();
        // recreate builds a new activity, and settle lets that finish before the checks.
        first.recreate();
        Launcher.settle();
        // The activity changes but the runtime object stays the same, so kept goes from 1 to 2.
        assertTrue(KonyMain.getActivityContext() != first && KonyMain.getRuntime() == vm);
        assertEquals(2.0, run("++kept"));
        View form = ((WidgetContainer) run("f")).getWidget();
        // The form's view is attached again: its grandparent is the new activity's content view.
        assertEquals(KonyMain.getActivityContext().findViewById(android.R.id.content), form.getParent().getParent());
    }

    @Test
    public void unzipExtractsIntoAnExistingFolderAndChecksItsArguments() throws Exception {
        File dir = KonyMain.getAppContext().getCacheDir();
        File zip = new File(dir, "a.zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            // A nested entry checks that folders inside the archive are created under the target.
            out.putNextEntry(new ZipEntry("sub/x.txt"));
            out.write("zipped".getBytes());
        }
        File target = new File(dir, "out");
        // unzip needs an existing destination; the last check passes a missing one.
        target.mkdirs();
        run("voltmx.io.unzip('" + zip + "', '" + target + "')");
        assertEquals("zipped", new String(java.nio.file.Files.readAllBytes(new File(target, "sub/x.txt").toPath())));
        // One argument gives 100, numbers for both arguments give 101, and a missing destination
        // gives the message below.
        assertEquals("100 Invalid number of arguments for voltmx.io.unzip()",
                run("try { voltmx.io.unzip('a'); } catch (e) { e.code + ' ' + e.message }"));
        assertEquals("101", run("try { voltmx.io.unzip(1, 2); } catch (e) { '' + e.code }"));
        assertEquals("Destination folder missing for voltmx.io.unzip()",
                run("try { voltmx.io.unzip('" + zip + "', '" + target + "/none'); } catch (e) { e.message }"));
    }

    @Test
    public void rawBytesObjectReadsClonesAndClears() throws Exception {
        // The clone keeps the original's text and its content type, 1005.
        assertEquals("hi 1005 1005 hi", run("var rb = voltmx.convertToRawBytes('aGk=');"
                + " var c = rb.clone(); rb.readAsText() + ' ' + rb.getContentType() + ' ' + c.getContentType()"
                + " + ' ' + c.readAsText()"));
        // clear empties the object, so readAsText gives undefined afterwards.
        assertEquals(true, run("rb.clear(); rb.readAsText() === undefined"));
        File file = new File(KonyMain.getAppContext().getCacheDir(), "t.txt");
        java.nio.file.Files.write(file.toPath(), "text".getBytes());
        // A RawBytes built from a path reads the file's text and reports that same path back.
        assertEquals("text " + file, run("var f = new voltmx.types.RawBytes('" + file + "');"
                + " f.readAsText() + ' ' + f.getResourcePath()"));
    }
}
