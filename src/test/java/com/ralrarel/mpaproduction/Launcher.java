package com.ralrarel.mpaproduction;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.content.pm.Signature;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.Process;
import android.os.UserManager;
import android.provider.Telephony;
import android.security.IKeyChainService;
import android.system.keystore2.IKeystoreService;

import com.solvavo.android.KonyMain;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.shadows.ShadowUserManager;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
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
    /** The device's KeyChain service, as the launcher installed it last. */
    public static host.KeyChainService keyChain;

    /** Builds the activity as the app starts: the VM runs and every library is registered. */
    public static MPAMobile start() {
        HostDevices.install();
        keystore.AndroidKeyStoreProvider.install();
        Robolectric.setupContentProvider(host.CalendarProvider.class, android.provider.CalendarContract.AUTHORITY);
        Context app = RuntimeEnvironment.getApplication();
        // the host's APK signing certificate, which Robolectric does not give
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures =
                new Signature[]{new Signature("3082010a0282010100c0ffee")};
        System.setProperty("voltmx.map.directionsUrl", directions.DirectionsServer.start());
        Robolectric.setupContentProvider(gallery.GalleryProvider.class, android.provider.MediaStore.AUTHORITY);
        installKeyChain(app);
        return Robolectric.buildActivity(MPAMobile.class).setup().get();
    }

    /** Installs the KeyChain stand-in as the system service KeyChain resolves and binds, and its keystore daemon. */
    private static void installKeyChain(Context app) {
        keyChain = new host.KeyChainService();
        // KeyChain serves only an unlocked user, as the device's is once the app runs.
        shadowOf(app.getSystemService(UserManager.class)).setUserState(Process.myUserHandle(),
                ShadowUserManager.UserState.STATE_RUNNING_UNLOCKED);
        ShadowServiceManager.addBinderService("android.system.keystore2.IKeystoreService/default",
                IKeystoreService.class, keyChain.keystore);
        ResolveInfo system = new ResolveInfo();
        system.serviceInfo = new ServiceInfo();
        system.serviceInfo.applicationInfo = new ApplicationInfo();
        system.serviceInfo.applicationInfo.flags = ApplicationInfo.FLAG_SYSTEM;
        system.serviceInfo.packageName = system.serviceInfo.applicationInfo.packageName = "com.android.keychain";
        system.serviceInfo.name = "com.android.keychain.KeyChainService";
        Intent bind = new Intent(IKeyChainService.class.getName());
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(bind, system);
        ComponentName service = new ComponentName("com.android.keychain", system.serviceInfo.name);
        shadowOf((android.app.Application) app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(bind).setComponent(service), service, keyChain.binder());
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

    /** Runs a script call and gives the error it raises as "code message", or "no error". */
    public static String error(String call) throws Exception {
        return (String) run("try { " + call + "; 'no error' } catch (e) { e.code + ' ' + e.message }");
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

    /** Delivers an SMS as the platform broadcasts it: one SMS-DELIVER PDU with UCS-2 text. */
    public static void receiveSms(String text) throws Exception {
        ByteArrayOutputStream pdu = new ByteArrayOutputStream();
        byte[] body = text.getBytes(StandardCharsets.UTF_16BE);
        pdu.write(new byte[]{0x00, 0x04, 0x04, (byte) 0x81, 0x55, 0x45, 0x00, 0x08, 0x62, 0x21, 0x61, 0x01, 0, 0, 0});
        pdu.write(body.length);
        pdu.write(body);
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Telephony.Sms.Intents.SMS_RECEIVED_ACTION)
                .putExtra("pdus", new Object[]{pdu.toByteArray()}).putExtra("format", "3gpp"));
        settle();
    }

    /**
     * -Dlocation=LAT,LON: the user allows location and the device reports there once the script ran;
     * -Dsms=TEXT: the device then receives an SMS with the text.
     */
    @Test
    public void launch() throws Exception {
        ShadowLog.stream = System.out;
        start();
        String[] at = System.getProperty("location", "").split(",");
        if (at.length == 2) {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        }
        com.solvavo.apm.MetricsCollector.start();
        String script = System.getProperty("script");
        if (script != null) {
            run(Files.readString(Path.of(script)));
        }
        if (at.length == 2) {
            Location location = new Location(LocationManager.GPS_PROVIDER);
            location.setLatitude(Double.parseDouble(at[0]));
            location.setLongitude(Double.parseDouble(at[1]));
            location.setTime(System.currentTimeMillis());
            shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE))
                    .simulateLocation(location);
            settle();
        }
        if (System.getProperty("sms") != null) {
            receiveSms(System.getProperty("sms"));
        }
    }
}
