/*
 * Robolectric tests of voltmx.push, voltmx.localnotifications and voltmx.notificationsettings,
 * driven by script and observed through the NotificationManager and shadow AlarmManager.
 * pushCallbacks installs script callbacks that save each push event's arguments in the global got
 * under a fixed key, where the assertions read them. Push messages are sent with PushService.send
 * using the token the registration callback received, or handed to PushManager directly; setting
 * KonyMain.appState to 2 makes a message appear as a system notification instead.
 */
package com.ralrarel.mpaproduction;

import static com.ralrarel.mpaproduction.Launcher.run;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.solvavo.android.KonyMain;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.Map;

import app.imaging.PushManager;

@RunWith(RobolectricTestRunner.class)
public class NotificationsTest {
    private MPAMobile activity;
    private NotificationManager notifications;

    @Before
    public void startApp() {
        activity = Launcher.start();
        notifications = activity.getSystemService(NotificationManager.class);
    }

    private static String pushCallbacks() throws Exception {
        // cb(k) stores its single argument, or both arguments as a pair when the second is truthy;
        // calling it again replaces got, clearing earlier results.
        return (String) run("var got = {}; function cb(k) { return function(a, b){ got[k] = b ? [a, b] : a; }; }"
                + " voltmx.push.setCallbacks({onsuccessfulregistration: cb('reg'), onfailureregistration: cb('regFail'),"
                + " onsuccessfulderegistration: cb('dereg'), onfailurederegistration: cb('deregFail'),"
                + " onlinenotification: cb('online'), offlinenotification: cb('offline')}); 'set'");
    }

    @Test
    public void pushRegistersDeliversAndDeregisters() throws Exception {
        pushCallbacks();
        // The token arrives through the registration callback and is 64 characters long.
        run("voltmx.push.register({senderid: '123'})");
        String token = (String) run("got.reg");
        assertEquals(64, token.length());
        // Registering also asks the user for POST_NOTIFICATIONS.
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        // send returns true while the token is registered, and the payload map reaches the online
        // callback as a script object.
        assertTrue(standin.PushService.send(token, Map.of("msg", "hi")));
        Launcher.settle();
        assertEquals("hi", run("got.online.msg"));
        // Presetting dereg to 'no' shows that the deregistration callback ran, since it overwrites
        // the value with its missing argument.
        run("got.dereg = 'no'; voltmx.push.deRegister({})");
        assertEquals(true, run("got.dereg === undefined"));
        // After deregistration the old token is refused.
        assertFalse(standin.PushService.send(token, Map.of("msg", "late")));
    }

    @Test
    public void pushInTheBackgroundIsShownAndItsTapReachesTheOfflineCallback() throws Exception {
        pushCallbacks();
        // Tells the app which payload keys hold the title and the text of a shown notification.
        run("voltmx.push.register({senderid: '9'}); voltmx.notificationsettings.pickTitleAndDescriptionFromPushPayload('title', 'body')");
        KonyMain.appState = 2;
        assertTrue(standin.PushService.send((String) run("got.reg"), Map.of("title", "Sale", "body", "Today", "id", "7")));
        // The notification's title and text come from the payload's title and body keys.
        Notification shown = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals("Sale Today", shown.extras.getString(Notification.EXTRA_TITLE) + " " + shown.extras.getString(Notification.EXTRA_TEXT));
        // A tap is simulated by delivering the notification's content intent to onNewIntent; the
        // offline callback then gets the whole payload, id included.
        activity.onNewIntent(shadowOf(shown.contentIntent).getSavedIntent());
        Launcher.settle();
        assertEquals("7 Sale", run("got.offline.id + ' ' + got.offline.title"));
    }

    @Test
    public void parkedSilentThenOfflinePushReachesTheOfflineCallback() throws Exception {
        // Clears PushManager's state so no earlier message is still waiting.
        PushManager.reset();
        // A silent message and then a message of kind 2 arrive before any callbacks are set.
        PushManager.deliverSilentPushNotification(new String[]{"s"}, new String[]{"1"}, null);
        Bundle msg = new Bundle();
        msg.putStringArray("push-msg-keys", new String[]{"o"});
        msg.putStringArray("push-msg-values", new String[]{"2"});
        PushManager.deliverPushNotificationMessage(new Intent().putExtra("push-notification-msg", msg), 2);
        pushCallbacks();
        // Once callbacks are set, the waiting message reaches the offline callback and the silent
        // one reaches neither callback.
        assertEquals("2", run("got.online === undefined && got.offline.o"));
    }

    @Test
    public void pushArgumentsAreChecked() throws Exception {
        pushCallbacks();
        // A missing argument throws 1400; a request without senderid, a non-object deRegister
        // argument and callbacks missing their functions throw 1401.
        assertEquals("1400 1401 1401 1401", run("var codes = []; [function(){ voltmx.push.register(); },"
                + " function(){ voltmx.push.register({}); }, function(){ voltmx.push.deRegister('x'); },"
                + " function(){ voltmx.push.setCallbacks({}); }]"
                + ".forEach(function(f){ try { f(); } catch (e) { codes.push(e.code); } }); codes.join(' ')"));
        pushCallbacks();
        // An empty senderid does not throw; the failure callback gets errorcode 1403.
        run("voltmx.push.register({senderid: ''})");
        assertEquals(1403.0, run("got.regFail.errorcode"));
    }

    @Test
    public void localNotificationIsListedCancelledAndFired() throws Exception {
        // Two notifications a minute ahead, the first using category c1 with a snooze action.
        run("var fired = []; voltmx.localnotifications.setCallbacks({onlinenotification: function(n){ fired.push(n.id + ':' + n.title); },"
                + " offlinenotification: function(n){ fired.push('offline'); }});"
                + " var a = voltmx.notificationsettings.createAction({id: 'snooze', label: 'Snooze'});"
                + " voltmx.notificationsettings.registerCategory([voltmx.notificationsettings.createCategory({id: 'c1', actions: [a]})]);"
                + " var at = new Date().getTime() + 60000;"
                + " voltmx.localnotifications.create({id: 'n1', dateTime: at, title: 'Tea', message: 'Brew', categoryId: 'c1'});"
                + " voltmx.localnotifications.create({id: 'n2', dateTime: at + 1000, title: 'Walk'});");
        // Notifications are listed in creation order.
        assertEquals("n1,n2", run("voltmx.localnotifications.getNotifications().map(function(n){ return n.id; }).join()"));
        run("voltmx.localnotifications.cancel(['n2'])");
        assertEquals("n1", run("voltmx.localnotifications.getNotifications().map(function(n){ return n.id; }).join()"));
        ShadowAlarmManager alarms = shadowOf(activity.getSystemService(AlarmManager.class));
        // After cancelling n2 only n1's alarm remains.
        assertEquals(1, alarms.getScheduledAlarms().size());
        // Firing the alarm delivers n1 to the online callback and shows it tagged "n1" with id 0,
        // carrying its title and the category's action label.
        alarms.fireAlarm(alarms.getScheduledAlarms().get(0));
        Launcher.settle();
        assertEquals("n1:Tea", run("fired.join()"));
        Notification shown = shadowOf(notifications).getNotification("n1", 0);
        assertEquals("Tea Snooze", shown.extras.getString(Notification.EXTRA_TITLE) + " " + shown.actions[0].title);
        // A fired notification is no longer listed.
        assertEquals(0.0, run("voltmx.localnotifications.getNotifications().length"));
    }

    @Test
    public void localNotificationArgumentsAreChecked() throws Exception {
        // setCallbacks without an argument throws 101, a non-object 102, and a notification
        // without dateTime or title 102.
        assertEquals("101 102 102", run("var codes = []; [function(){ voltmx.localnotifications.setCallbacks(); },"
                + " function(){ voltmx.localnotifications.setCallbacks('x'); },"
                + " function(){ voltmx.localnotifications.create({id: 'x'}); }]"
                + ".forEach(function(f){ try { f(); } catch (e) { codes.push(e.code); } }); codes.join(' ')"));
    }

    @Test
    public void channelAndGroupAreCreatedAndTheBadgeSet() throws Exception {
        // Importance 4 passes straight through to the channel, which is placed in the new group
        // g1.
        run("voltmx.notificationsettings.setProperties({channelId: 'news', channelName: 'News', importance: 4,"
                + " groupId: 'g1', groupName: 'Updates'})");
        NotificationChannel channel = notifications.getNotificationChannel("news");
        // Badges are on by default for a new channel.
        assertEquals("News 4 g1 Updates true", channel.getName() + " " + channel.getImportance() + " " + channel.getGroup()
                + " " + notifications.getNotificationChannelGroup("g1").getName() + " " + channel.canShowBadge());
        // setShowBadge(false) affects only channels created afterwards; news keeps its badge.
        run("voltmx.notificationsettings.setShowBadge(false);"
                + " voltmx.notificationsettings.setProperties({channelId: 'quiet', channelName: 'Quiet'})");
        assertFalse(notifications.getNotificationChannel("quiet").canShowBadge());
        assertTrue(notifications.getNotificationChannel("news").canShowBadge());
        // An action without a label throws 102, a non-boolean badge flag 101 and a missing
        // properties object 101.
        assertEquals("102 101 101", run("var codes = []; [function(){ voltmx.notificationsettings.createAction({id: 'ok'}); },"
                + " function(){ voltmx.notificationsettings.setShowBadge('no'); },"
                + " function(){ voltmx.notificationsettings.setProperties(); }]"
                + ".forEach(function(f){ try { f(); } catch (e) { codes.push(e.code); } }); codes.join(' ')"));
    }
}
