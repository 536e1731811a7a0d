/*
 * Robolectric tests drive the app's voltmx.location script API through Launcher.run and feed it
 * platform events by hand: simulated GPS fixes on the shadow LocationManager, permission-dialog
 * results sent back to the activity, job-service work invoked by reflection, and a broadcast
 * geofence alert. startApp launches the app before every test and keeps the activity and the
 * shadow location manager that the helpers share. Scripts collect what their callbacks receive in
 * globals such as got and events, and each test reads those back through run once the events have
 * been followed by Launcher.settle.
 */
package com.ralrarel.mpaproduction;

import static com.ralrarel.mpaproduction.Launcher.run;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;

import androidx.core.app.JobIntentService;

import com.solvavo.android.KonyMain;
import com.solvavo.api.location.KonyGeoTransitionsJobIntentService;
import com.solvavo.api.location.KonyLocationUpdatesJobIntentService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLocationManager;

import java.lang.reflect.Method;
import java.util.Hashtable;

import platform.PreferenceStore;

@RunWith(RobolectricTestRunner.class)
public class LocationTest {
    /**
     * Permission names used both to grant permissions and to build the expected texts of
     * permission results.
     */
    private static final String FINE = Manifest.permission.ACCESS_FINE_LOCATION;
    private static final String COARSE = Manifest.permission.ACCESS_COARSE_LOCATION;
    private static final String BACKGROUND = Manifest.permission.ACCESS_BACKGROUND_LOCATION;
    /**
     * The launched activity; answer reads and answers its pending permission request.
     */
    private MPAMobile activity;
    /**
     * Shadow of the LocationManager from KonyMain's app context; report simulates fixes through it
     * and the background test inspects its pending-intent registrations.
     */
    private ShadowLocationManager locations;

    @Before
    public void startApp() {
        activity = Launcher.start();
        locations = shadowOf((LocationManager) KonyMain.getAppContext().getSystemService(Context.LOCATION_SERVICE));
    }

    private static void grant(String... permissions) {
        // Grants on the shadow application, so later permission checks pass; it does not answer a
        // request dialog that is already pending, which is what answer does.
        shadowOf((Application) KonyMain.getAppContext()).grantPermissions(permissions);
    }

    /**
     * Builds a GPS fix stamped with the current time and hands it to the shadow manager, then
     * settles so the script callbacks have run before the caller asserts.
     */
    private void report(double latitude, double longitude) throws Exception {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setTime(System.currentTimeMillis());
        locations.simulateLocation(location);
        Launcher.settle();
    }

    /** Runs the work of a job the app enqueued, as the job scheduler would. */
    private static void runJob(Class<? extends JobIntentService> service, Intent work) throws Exception {
        // Fails the test unless the shadow scheduler holds a pending job for this service class;
        // the |= keeps the flag true once any job's component matches.
        JobScheduler scheduler = (JobScheduler) KonyMain.getAppContext().getSystemService(Context.JOB_SCHEDULER_SERVICE);
        boolean enqueued = false;
        for (JobInfo job : scheduler.getAllPendingJobs()) {
            enqueued |= job.getService().getClassName().equals(service.getName());
        }
        assertTrue(service.getSimpleName() + " enqueued", enqueued);
        // onHandleWork is protected in JobIntentService, so it is called by reflection on a
        // freshly created service with the given intent instead of waiting for a scheduler run.
        Method onHandleWork = service.getDeclaredMethod("onHandleWork", Intent.class);
        onHandleWork.setAccessible(true);
        onHandleWork.invoke(Robolectric.buildService(service).create().get(), work);
        Launcher.settle();
    }

    @Test
    public void currentPositionAndWatchGetTheReportedLocationUntilCleared() throws Exception {
        grant(FINE, COARSE);
        // Both callbacks push tagged strings into got, so the final check can tell which of them
        // saw which fix.
        run("var got = []; voltmx.location.getCurrentPosition(function(p) { got.push('now ' + p.coords.latitude"
                + " + ',' + p.coords.longitude); }, null, {});"
                + " var id = voltmx.location.watchPosition(function(p) { got.push('watch ' + p.coords.latitude); });");
        report(48.5, 9.25);
        // Stops the watch through the id returned by watchPosition; the fix at 1,2 then reaches
        // neither callback, and got ends with exactly two entries.
        run("voltmx.location.clearWatch(id)");
        report(1, 2);
        // Sorting makes the check independent of whether the one-shot or the watch callback ran
        // first.
        assertEquals("now 48.5,9.25|watch 48.5", run("got.sort().join('|')"));
    }

    /** Answers the app's pending permission request as the user would: the platform's result reaches the activity. */
    private String[] answer(int... grants) throws Exception {
        // The permission request shows up as an activity started for result; its intent lists the
        // requested names under the REQUEST_PERMISSIONS_NAMES extra.
        ShadowActivity.IntentForResult asked = shadowOf(activity).getNextStartedActivityForResult();
        String[] names = asked.intent.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES");
        // The result echoes those names with the given codes position by position, so grants must
        // hold one code per requested name in the same order.
        shadowOf(activity).receiveResult(asked.intent, Activity.RESULT_OK, new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", names)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", grants));
        Launcher.settle();
        return names;
    }

    @Test
    public void permissionRequestsRunAndARefusalReachesTheErrorCallback() throws Exception {
        // No permission is granted yet, so this first request makes the app ask the user.
        run("var got = []; var ok = function(p) { got.push('ok ' + p.coords.latitude); };"
                + " var err = function(e) { got.push(e.code + ' ' + e.message); };"
                + " voltmx.location.getCurrentPosition(ok, err);");
        // The request asks for fine and then coarse location; denying both reaches err once, with
        // code 5 naming the coarse permission.
        assertEquals(FINE + " " + COARSE, String.join(" ", answer(PackageManager.PERMISSION_DENIED,
                PackageManager.PERMISSION_DENIED)));
        // A second request asks again; this time the shadow application holds the permissions as
        // well as the dialog reporting them granted, and the fix at 3,4 then reaches ok.
        run("voltmx.location.getCurrentPosition(ok, err);");
        grant(FINE, COARSE);
        answer(PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED);
        report(3, 4);
        assertEquals("5 Permission Denied for " + COARSE + " with Don't Ask Again|ok 3", run("got.join('|')"));
    }

    @Test
    public void backgroundWatchGetsUpdatesThroughTheJobService() throws Exception {
        grant(FINE, COARSE, BACKGROUND);
        // With requireBackgroundAccess the watch registers a PendingIntent with the
        // LocationManager, which the test takes as the first entry of the shadow's list.
        run("var got = []; var id = voltmx.location.watchPosition(function(p) { got.push(p.coords.latitude); },"
                + " null, {requireBackgroundAccess: true});");
        PendingIntent updates = locations.getLocationUpdatePendingIntents().get(0);
        // By the time runJob checks, the updates job service must have pending work; the job then
        // runs with the saved intent plus a fix of latitude 7 under KEY_LOCATION_CHANGED, the way
        // the platform delivers it.
        report(7, 8);
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(7);
        runJob(KonyLocationUpdatesJobIntentService.class, new Intent(shadowOf(updates).getSavedIntent())
                .putExtra(LocationManager.KEY_LOCATION_CHANGED, location));
        run("voltmx.location.clearWatch(id)");
        // Clearing the watch removes the pending-intent registration, leaving none.
        assertEquals(0, locations.getLocationUpdatePendingIntents().size());
        // Script numbers come back as Double, hence 7.0.
        assertEquals(7.0, run("got[0]"));
    }

    @Test
    public void geofenceEntryReachesTheCallbackAndBadFencesAreReported() throws Exception {
        grant(FINE, COARSE, BACKGROUND);
        // The callback logs id, transition, latitude and errorCode; the 'bad' fence has only an id
        // and no position.
        run("var events = []; voltmx.location.setGeofencesCallback(function(e) { events.push(e.id + ' '"
                + " + e.transition + ' ' + e.latitude + ' ' + e.errorCode); });"
                + " voltmx.location.createGeofences([{id: 'home', latitude: 52.5, longitude: 13.4, radius: 100},"
                + " {id: 'bad'}]);");
        // Only the valid fence's request id is stored in preferences under geoFenceRequestIds.
        Hashtable<?, ?> stored = (Hashtable<?, ?>) new PreferenceStore(KonyMain.getAppContext()).get("geoFenceRequestIds");
        assertEquals("[home]", stored.keySet().toString());
        // A proximity alert for 'home' with entering set, addressed to LocationEventsReceiver; the
        // same intent is broadcast first and then handed to the transitions job.
        Intent alert = new Intent("com.solvavo.api.location.action.GEOFENCE_TRANSITION")
                .setClassName(KonyMain.getAppContext(), "com.solvavo.api.location.LocationEventsReceiver")
                .putExtra("requestId", "home").putExtra(LocationManager.KEY_PROXIMITY_ENTERING, true);
        KonyMain.getAppContext().sendBroadcast(alert);
        Launcher.settle();
        runJob(KonyGeoTransitionsJobIntentService.class, alert);
        // The bad fence produced an ERROR event with errorCode 101 and no id or latitude, logged
        // before the ENTER event for home that carries its stored latitude 52.5.
        assertEquals("undefined ERROR undefined 101|home ENTER 52.5 undefined", run("events.join('|')"));
        run("voltmx.location.clearAllGeofences()");
        // Clearing removes the stored key itself, so get returns null rather than an empty table.
        assertEquals(null, new PreferenceStore(KonyMain.getAppContext()).get("geoFenceRequestIds"));
    }

    @Test
    public void geofencesWithoutTheBackgroundPermissionInTheManifestThrow2300() throws Exception {
        // Rewrites the requested permissions in the package info so ACCESS_BACKGROUND_LOCATION is
        // absent from the manifest; createGeofences then throws 2300 even for an empty list.
        shadowOf(KonyMain.getAppContext().getPackageManager()).getInternalMutablePackageInfo(
                KonyMain.getAppContext().getPackageName()).requestedPermissions = new String[]{FINE, COARSE};
        assertEquals("2300 GeoLocation : Permission Denied : Missing android.permission.ACCESS_BACKGROUND_LOCATION"
                + " permission in AndroidManifest.xml", run("try { voltmx.location.createGeofences([]); }"
                + " catch (e) { e.code + ' ' + e.message }"));
    }

    @Test
    public void locationSettingsAnswerOnOrOffAndNeedBothCallbacks() throws Exception {
        grant(FINE, COARSE);
        // got is shared by both runs, so the final string shows the first check's success before
        // the second check's failure.
        String script = "voltmx.location.checkLocationSettings({onSuccess: function() { got.push('on'); },"
                + " onFailure: function(e) { got.push('off ' + e.code); }});";
        run("var got = []; " + script);
        // With the provider disabled, the second check calls onFailure with code 2, and
        // getCurrentPosition fails with a message naming the gps provider.
        locations.setLocationEnabled(false);
        run(script + " voltmx.location.getCurrentPosition(function() {}, function(e) { got.push(e.message); });");
        Launcher.settle();
        assertEquals("on|off 2|Location provider gps is disabled", run("got.join('|')"));
        // A settings check without onFailure throws code 101 at the call itself; the code comes
        // back as Double.
        assertEquals(101.0, run("try { voltmx.location.checkLocationSettings({onSuccess: function() {}}); }"
                + " catch (e) { e.code }"));
    }
}
