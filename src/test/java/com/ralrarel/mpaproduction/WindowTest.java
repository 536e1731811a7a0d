/*
 * Robolectric tests that run script snippets through run against a freshly started MPAMobile
 * activity and check what reaches Android: progress and alert dialogs, started view intents,
 * toasts, and the transform and animation objects handed back. Values come back as Java objects,
 * numbers as doubles, so expectations are written as 0.0 or 42.0. Dialogs and toasts are read
 * through Robolectric shadows, which expose the most recent one shown.
 */
package com.ralrarel.mpaproduction;

import static com.ralrarel.mpaproduction.Launcher.run;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Matrix;

import app.imaging.AffineTransform;
import app.imaging.AnimationFactory;

import com.solvavo.vm.LuaNil;
import com.solvavo.vm.LuaTable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class WindowTest {
    /**
     * Replaced before each test; the URL test reads the intents this activity started.
     */
    private MPAMobile activity;

    @Before
    public void startApp() {
        activity = Launcher.start();
    }

    /**
     * Reads the newest alert dialog, whichever script call showed it, so callers must have shown
     * an alert first.
     */
    private static String alertMessage() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    @Test
    public void loadingScreenShowsItsTextUntilDismissed() throws Exception {
        run("window.showLoadingScreen(null, 'Loading pumps')");
        // The cast expects the loading screen to be a ProgressDialog; keeping the reference lets
        // the last check see this same dialog after dismissal.
        ProgressDialog dialog = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Loading pumps", shadowOf(dialog).getMessage().toString());
        run("window.dismissLoadingScreen()");
        assertFalse(dialog.isShowing());
    }

    @Test
    public void openUrlStartsAViewAndAnswersThroughTheCallback() throws Exception {
        // Return codes arrive as doubles: 0.0 when an activity is started, -1.0 for a null url.
        assertEquals(0.0, run("window.openURL('https://example.com/a')"));
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals("https://example.com/a", started.getDataString());
        assertEquals(-1.0, run("window.openURL(null)"));
        assertEquals(0.0, run("window.openMediaURL('https://example.com/v.mp4')"));
        run("var code; window.openURLAsync({url: 'https://example.com/b', callback: function(c) { code = c; }})");
        // Passing relies on the callback having run before this second run reads code.
        assertEquals(0.0, run("code"));
    }

    @Test
    public void openUrlAsyncChecksItsArguments() throws Exception {
        // A non-object argument gives code 100 with a message naming voltmx.application, while an
        // object without url gives 102.
        assertEquals("100 Invalid type of arguments for voltmx.application.openURLAsync()",
                run("try { window.openURLAsync('x'); } catch (e) { e.code + ' ' + e.message }"));
        assertEquals(102.0, run("try { window.openURLAsync({}); } catch (e) { e.code }"));
    }

    @Test
    public void alertsShowTheirMessageAndDismiss() throws Exception {
        run("alert('Pump 3 stopped')");
        assertEquals("Pump 3 stopped", alertMessage());
        // With no argument the alert shows an empty message instead of failing.
        run("alert()");
        assertEquals("", alertMessage());
        run("var h = window.Alert({message: 'from window', alertType: 0}, null)");
        // Taken before dismissing, since any later alert would become the latest dialog.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("from window", alertMessage());
        run("window.dismissAlert(h)");
        assertFalse(dialog.isShowing());
        // Show and dismiss run in one snippet, so the latest dialog is already closed when its
        // message is read.
        run("var u = voltmx.ui.Alert({message: 'from ui'}, null); voltmx.ui.dismissAlert(u)");
        assertEquals("from ui", alertMessage());
        assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }

    @Test
    public void importScriptsLoadsAnAssetScriptAndReportsAMissingOne() throws Exception {
        // The asset script defines twice, so 21 gives 42.0 only if it ran before the call.
        assertEquals(42.0, run("importScripts('./lib/x.js'); twice(21)"));
        // The snippet continues past importScripts(5), and seen ends holding an error whose text
        // names the path resolved under js/, so ./lib/none.js becomes js/lib/none.js.
        run("var seen = null; voltmx.lang.setUncaughtExceptionHandler(function(e) { seen = e; });"
                + " importScripts(5); importScripts('./lib/none.js')");
        assertTrue(((String) run("seen")).contains("js/lib/none.js"));
    }

    @Test
    public void transformsKeepTheirRotationScaleAndPerspective() throws Exception {
        // Scale 2,3 then translate 10,20 leaves the translation unscaled at MTRANS_X 10, while the
        // 3D rotation and perspective live in separate fields, not the matrix.
        AffineTransform t = (AffineTransform) run("var t = voltmx.ui.makeAffineTransform();"
                + " t.scale(2, 3); t.translate(10, 20); t.rotate3D(45, 1, 0, 1); t.setPerspective(500); t");
        float[] values = new float[9];
        t.matrix.getValues(values);
        assertEquals(2f, values[Matrix.MSCALE_X], 0f);
        assertEquals(3f, values[Matrix.MSCALE_Y], 0f);
        assertEquals(10f, values[Matrix.MTRANS_X], 0f);
        assertTrue(t.is3D);
        // rotate3D(45, 1, 0, 1) gives 45 degrees on X and Z, whose components are nonzero, and 0
        // on Y.
        assertEquals(45f, t.rotateX, 0f);
        assertEquals(0f, t.rotateY, 0f);
        assertEquals(45f, t.rotateZ, 0f);
        assertEquals(500f, t.perspective, 0f);
        // rotate(90) maps the translation (10, 20) to (-20, 10), so rotation applies after the
        // earlier steps; the 1e-4 delta absorbs float error from sin and cos.
        run("t.rotate(90)");
        t.matrix.getValues(values);
        assertEquals(-20f, values[Matrix.MTRANS_X], 1e-4f);
    }

    @Test
    public void createAnimationKeepsItsStepsAndNeedsOneArgument() throws Exception {
        AnimationFactory a = (AnimationFactory) run("voltmx.ui.createAnimation({'100': {opacity: 0}})");
        // Steps keep the script table keyed by the percentage string, and opacity 0 reads back as
        // 0.0.
        assertEquals(0.0, ((LuaTable) a.steps.getTable("100")).getTable("opacity"));
        assertEquals("900 Invalid parameters specified for widget createAnimation()",
                run("try { voltmx.ui.createAnimation(); } catch (e) { e.code + ' ' + e.message }"));
        // Both a missing argument and a second argument give code 900.
        assertEquals(900.0, run("try { voltmx.ui.createAnimation({}, {}); } catch (e) { e.code }"));
    }

    @Test
    public void toastShowsItsText() throws Exception {
        run("var toast = new voltmx.ui.Toast({text: 'Saved'}); toast.show()");
        assertEquals("Saved", ShadowToast.getTextOfLatestToast());
        run("toast.text = 'Saved 2'; toast.show(); alert(toast)");
        assertEquals("Saved 2", ShadowToast.getTextOfLatestToast());
        // alert of a toast shows its toString, which reflects the changed text.
        assertEquals("ToastWidget {text=Saved 2}", alertMessage());
        // An unknown method on a toast yields LuaNil.nil rather than an error.
        assertEquals(LuaNil.nil, run("new voltmx.ui.Toast({text: 'x'}).other()"));
    }
}
