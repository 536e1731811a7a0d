/*
 * Drives the script-side phone API through Launcher.run under Robolectric and checks what reaches
 * Android. Started intents are read back from the shadow of the activity that Launcher.start
 * returns before each test. The tests cover dial, SMS and email intents and how they fail when no
 * app answers, media picks, calendar events, vibration, and SMS retrieval keyed on the app hash.
 * Script numbers come back as Double, hence expected values such as 0.0.
 */
package com.ralrarel.mpaproduction;

import static com.ralrarel.mpaproduction.Launcher.run;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Vibrator;

import com.solvavo.android.KonyMain;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class PhoneTest {
    /**
     * Its shadow records the intents that the script API starts.
     */
    private MPAMobile activity;

    @Before
    public void startApp() {
        activity = Launcher.start();
    }

    @Test
    public void dialSmsAndEmailStartTheirIntents() throws Exception {
        assertEquals("0 0 0", run("[voltmx.phone.dial('123'), voltmx.phone.sendSMS('555', 'hi'),"
                + " voltmx.phone.openEmail(['a@b.c'], null, null, 'Subject', 'Body', false).status].join(' ')"));
        // getNextStartedActivity hands back the most recent intent first, so the intents come out
        // in reverse call order: email, then SMS, then dial.
        ShadowActivity shadow = shadowOf(activity);
        Intent mail = shadow.getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND + " message/rfc822 Subject Body", mail.getAction() + " " + mail.getType()
                + " " + mail.getStringExtra(Intent.EXTRA_SUBJECT) + " " + mail.getStringExtra(Intent.EXTRA_TEXT));
        Intent sms = shadow.getNextStartedActivity();
        assertEquals("smsto:555 hi", sms.getData() + " " + sms.getStringExtra("sms_body"));
        Intent dial = shadow.getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL + " tel:123", dial.getAction() + " " + dial.getData());
        assertArrayEquals(new String[]{"a@b.c"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
    }

    @Test
    public void withNoAppToAnswerDialFailsSmsThrows1109AndEmailReports102() throws Exception {
        // With activity checking on, starting an intent that no activity resolves throws, so no
        // dialer, SMS or mail app is found.
        shadowOf((Application) KonyMain.getAppContext()).checkActivities(true);
        // Each call fails in its own way: dial returns -1, sendSMS throws code 1109, and openEmail
        // returns status -1 with error code 102 and a message.
        assertEquals("-1 1109 -1 102 Email client not available/not configured",
                run("var r = voltmx.phone.openEmail(['a@b.c']); var code; try { voltmx.phone.sendSMS('5', 'x'); }"
                        + " catch (e) { code = e.code; } [voltmx.phone.dial('1'), code, r.status, r.errorcode,"
                        + " r.errormsg].join(' ')"));
    }

    @Test
    public void pickedMediaReachesTheCallbackAsRawBytes() throws Exception {
        // The callback records content type, status and file name, or 'none' when it gets no
        // bytes; the call itself returns status 0 before any pick.
        assertEquals(0.0, run("var got = []; voltmx.phone.openMediaGallery(function(rb, status, name) {"
                + " got.push(rb ? rb.getContentType() + ' ' + status + ' ' + name : 'none'); },"
                + " {mimetype: 'image/*'}).status"));
        // Settling lets the started request be recorded; the same step follows each script call
        // and each delivered result below.
        Launcher.settle();
        ShadowActivity shadow = shadowOf(activity);
        ShadowActivity.IntentForResult request = shadow.getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT + " image/*", request.intent.getAction() + " " + request.intent.getType());
        File picked = new File(KonyMain.getAppContext().getCacheDir(), "pic.png");
        shadow.receiveResult(request.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        Launcher.settle();
        run("voltmx.phone.openMediaGallery(function(rb) { got.push(rb ? 'some' : 'none'); })");
        Launcher.settle();
        request = shadow.getNextStartedActivityForResult();
        // Without options the request asks for any type and narrows it to images and videos
        // through EXTRA_MIME_TYPES; the cancelled answer that follows pushes 'none'.
        assertEquals("*/*", request.intent.getType());
        assertArrayEquals(new String[]{"image/*", "video/*"}, request.intent.getStringArrayExtra(Intent.EXTRA_MIME_TYPES));
        shadow.receiveResult(request.intent, Activity.RESULT_CANCELED, null);
        Launcher.settle();
        // Two images are saved before the third pick, so answering with media item 2 names the
        // second one saved, b.png.
        run("var pic = voltmx.image.createImageFromSnapShot(new voltmx.ui.Canvas({})); pic.writeToMediaGallery({name: 'a.png'});"
                + " pic.writeToMediaGallery({name: 'b.png'}); voltmx.phone.openMediaGallery(function(rb, status, name) {"
                + " got.push(name + ' ' + rb.getContentType()); })");
        Launcher.settle();
        request = shadow.getNextStartedActivityForResult();
        shadow.receiveResult(request.intent, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://media/external/images/media/2")));
        Launcher.settle();
        assertEquals("1003 50002 pic.png,none,b.png 1003", run("got.join()"));
    }

    @Test
    public void calendarEventsAreAddedFoundAndRemoved() throws Exception {
        run("voltmx.phone.addCalendarEvent({summary: 'Gym', start: 1000, end: 2000, location: 'Hall'});"
                + " voltmx.phone.addCalendarEvent({summary: 'Gym', start: 5000, end: 6000});"
                + " voltmx.phone.addCalendarEvent({summary: 'Talk', start: 1500, end: 1600});");
        // The window 0-3000 holds Gym 1000-2000 and Talk 1500-1600 but not the Gym at 5000; Talk
        // has no location, so its text ends in a space.
        assertEquals("Gym 1000 2000 Hall,Talk 1500 1600 ", run("var found ="
                + " voltmx.phone.findCalendarEvents({start: 0, end: 3000}); found.map(function(e) {"
                + " return [e.summary, e.start, e.end, e.location].join(' '); }).join()"));
        assertEquals("thisEvent,allEvents thisEvent", run("voltmx.phone.getRemoveEventOptions(found[0]).join()"
                + " + ' ' + voltmx.phone.getRemoveEventOptions(found[1]).join()"));
        // 'allEvents' also takes the Gym at 5000, so the wide search finds nothing after only two
        // removals.
        run("voltmx.phone.removeCalendarEvent(found[1]); voltmx.phone.removeCalendarEvent(found[0], 'allEvents')");
        assertEquals(0.0, run("voltmx.phone.findCalendarEvents({start: 0, end: 9000}).length"));
    }

    @Test
    public void calendarArgumentsAreChecked() throws Exception {
        // Missing arguments give 100; a reversed time range, a missing summary and an unknown
        // removal option each give 101.
        assertEquals("100 101 101 101", run("var codes = []; [function() { voltmx.phone.findCalendarEvents(); },"
                + " function() { voltmx.phone.addCalendarEvent({summary: 'x', start: 5, end: 1}); },"
                + " function() { voltmx.phone.addCalendarEvent({start: 5, end: 6}); },"
                + " function() { voltmx.phone.removeCalendarEvent({id: 1}, 'some'); }].forEach(function(f) {"
                + " try { f(); } catch (e) { codes.push(e.code); } }); codes.join(' ')"));
    }

    @Test
    public void vibrationPlaysThePatternAndCancels() throws Exception {
        Vibrator vibrator = (Vibrator) KonyMain.getAppContext().getSystemService(Context.VIBRATOR_SERVICE);
        run("voltmx.phone.startVibration('x')");
        assertTrue(!shadowOf(vibrator).isVibrating());
        // The expected pattern is delay then duration for each entry, with an absent delay as 0,
        // so 100, 200, 0, 50; repeat false gives index -1.
        assertEquals(true, run("voltmx.phone.startVibration([{delay: 100, duration: 200, amplitude: 128},"
                + " {duration: 50}], false); voltmx.phone.hasVibratorSupport()"));
        assertArrayEquals(new long[]{100, 200, 0, 50}, shadowOf(vibrator).getPattern());
        assertEquals(-1, shadowOf(vibrator).getRepeat());
        run("voltmx.phone.cancelVibration()");
        assertTrue(shadowOf(vibrator).isCancelled());
    }

    @Test
    public void smsWithTheAppHashReachesTheCallbackUntilCleared() throws Exception {
        String hash = (String) run("voltmx.phone.generateAppHashKey()");
        assertEquals(11, hash.length());
        run("var texts = []; voltmx.phone.retrieveSMS(function(t) { texts.push(t); })");
        // Only texts that contain the hash reach the listener, and none arrive after
        // clearSMSListeners, so just the first is kept.
        Launcher.receiveSms("Your code is 4711 " + hash);
        Launcher.receiveSms("Not for this app");
        run("voltmx.phone.clearSMSListeners()");
        Launcher.receiveSms("Code 9 " + hash);
        assertEquals("Your code is 4711 " + hash, run("texts.join('|')"));
        // Without a callback retrieveSMS throws code 100.
        assertEquals(100.0, run("try { voltmx.phone.retrieveSMS(); } catch (e) { e.code }"));
    }
}
