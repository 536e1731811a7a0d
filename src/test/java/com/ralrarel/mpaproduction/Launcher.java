package com.ralrarel.mpaproduction;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.solvavo.android.KonyMain;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

/**
 * Starts MPAMobile under Robolectric and runs the script file named by -Dscript through its VM:
 * mvn -q test -Dtest=Launcher -Dscript=FILE. The tests start the app and run scripts the same way.
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {

    /** Builds the activity as the app starts: the VM runs and every library is registered. */
    public static MPAMobile start() {
        keystore.AndroidKeyStoreProvider.install();
        Robolectric.setupContentProvider(host.CalendarProvider.class, android.provider.CalendarContract.AUTHORITY);
        System.setProperty("voltmx.map.directionsUrl", directions.DirectionsServer.start());
        return Robolectric.buildActivity(MPAMobile.class).setup().get();
    }

    /** Runs a script on the JS thread, lets everything it posted run, and gives its result. */
    public static Object run(String source) throws Exception {
        Future<Object> result = KonyMain.getRuntime().runScript("test.js", source);
        settle();
        try {
            return result.get();
        } catch (ExecutionException e) {
            throw (Exception) e.getCause();
        }
    }

    /** Drives the main looper until it and the JS and worker threads are idle. */
    public static void settle() throws InterruptedException {
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        long end = System.currentTimeMillis() + 10000;
        int quiet = 0;
        while (quiet < 3 && System.currentTimeMillis() < end) {
            main.idle();
            quiet = KonyMain.getRuntime().isIdle() && main.isIdle() ? quiet + 1 : 0;
            Thread.sleep(5);
        }
    }

    @Test
    public void launch() throws Exception {
        ShadowLog.stream = System.out;
        start();
        com.solvavo.apm.MetricsCollector.start();
        String script = System.getProperty("script");
        if (script != null) {
            run(Files.readString(Path.of(script)));
        }
    }
}
