/*
 * Schedules local notifications with AlarmManager and posts them when their alarms fire. create
 * copies the fields into a table held in the shared scheduled map under its id and sets an
 * RTC_WAKEUP alarm whose broadcast carries the id. AlarmReceiver calls fire, which removes the
 * entry, posts the notification with any category buttons, and hands the stored table to the main
 * handler for the callback chosen by appState. cancel removes the alarm, the entry and any posted
 * notification. Every access to scheduled is synchronized on the map.
 */
package com.solvavo.notification;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;

import com.solvavo.android.KonyMain;
import com.solvavo.vm.Function;
import com.solvavo.vm.LuaError;
import com.solvavo.vm.LuaTable;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Local notifications: each one {id, dateTime (ms), title, message, categoryId} waits on an alarm;
 * when it fires the notification is posted on the app's channel and handed to the script's
 * onlinenotification callback (offlinenotification while the app is in the background).
 */
public final class LocalNotificationManager {
    private static final String ACTION = "com.solvavo.notification.LOCAL_NOTIFICATION";
    /**
     * Insertion order gives getNotifications its creation order; re-creating an id replaces the
     * table but keeps its first position.
     */
    private static final Map<String, LuaTable> scheduled = new LinkedHashMap<>();
    /**
     * Both callbacks stay null until setCallbacks succeeds; fire then skips the handoff.
     */
    private static Function onlineCallback;
    private static Function offlineCallback;

    public static void create(Object[] args) {
        if (args.length < 1 || !(args[0] instanceof LuaTable)) {
            throw new LuaError(101, "Error", "Invalid arguments for voltmx.localnotifications.create()");
        }
        LuaTable config = (LuaTable) args[0];
        // dateTime must be a script number (Double); a string date fails with code 102.
        if (!(config.getTable("id") instanceof String) || !(config.getTable("dateTime") instanceof Double)) {
            throw new LuaError(102, "Error", "id and dateTime are needed for voltmx.localnotifications.create()");
        }
        String id = (String) config.getTable("id");
        LuaTable notification = new LuaTable();
        // Only these five keys are copied into the stored table.
        for (String key : new String[]{"id", "dateTime", "title", "message", "categoryId"}) {
            notification.setTable(key, config.getTable(key));
        }
        synchronized (scheduled) {
            // A repeated id replaces the earlier table. alarm(id) then yields an equal
            // PendingIntent, so set replaces the earlier alarm too.
            scheduled.put(id, notification);
        }
        // Time is in epoch milliseconds, and longValue drops any fraction.
        alarms().set(AlarmManager.RTC_WAKEUP, ((Double) config.getTable("dateTime")).longValue(), alarm(id));
    }

    /** Cancels the notifications of the ids in the list, waiting or shown. */
    public static void cancel(Object[] args) {
        if (args.length < 1 || !(args[0] instanceof LuaTable)) {
            throw new LuaError(101, "Error", "Invalid arguments for voltmx.localnotifications.cancel()");
        }
        // Only list items are read. Each is turned to text, so a number 5 arrives as "5.0".
        for (Object item : ((LuaTable) args[0]).list) {
            String id = String.valueOf(item);
            // alarm(id) rebuilds an intent equal to the one given in create, since intent matching
            // ignores extras, so the alarm set there is the one cancelled.
            alarms().cancel(alarm(id));
            synchronized (scheduled) {
                scheduled.remove(id);
            }
            // Tag id and number 0 match the notify in fire.
            NotificationSettingsManager.manager().cancel(id, 0);
        }
    }

    /** 1400 unless one argument, 1401 unless a table of the two callbacks, else 0. */
    public static int setCallbacks(Object[] args) {
        if (args.length != 1) {
            return 1400;
        }
        if (!(args[0] instanceof LuaTable)) {
            return 1401;
        }
        Object online = ((LuaTable) args[0]).getTable("onlinenotification");
        Object offline = ((LuaTable) args[0]).getTable("offlinenotification");
        // If either callback is missing, the earlier pair stays in place.
        if (!(online instanceof Function) || !(offline instanceof Function)) {
            return 1401;
        }
        onlineCallback = (Function) online;
        offlineCallback = (Function) offline;
        return 0;
    }

    /** The notifications still waiting, in the order they were created. */
    public static Object getNotifications() {
        LuaTable list = new LuaTable();
        synchronized (scheduled) {
            for (LuaTable notification : scheduled.values()) {
                list.add(notification);
            }
        }
        // The list holds the stored tables themselves, wrapped in a one-element array.
        return new Object[]{list};
    }

    private static AlarmManager alarms() {
        return (AlarmManager) KonyMain.getAppContext().getSystemService(Context.ALARM_SERVICE);
    }

    private static PendingIntent alarm(String id) {
        Context context = KonyMain.getAppContext();
        Intent intent = new Intent(ACTION, null, context, AlarmReceiver.class).putExtra("id", id);
        // The request code comes from the id's hash, so create and cancel build the same
        // PendingIntent for the same id.
        return PendingIntent.getBroadcast(context, id.hashCode(), intent,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    }

    private static String text(Object value) {
        // Nil or numeric values give null, so the notification shows no title or text.
        return value instanceof String ? (String) value : null;
    }

    /** Posts the notification whose alarm fired and hands it to the script's callback. */
    static void fire(String id) {
        LuaTable notification;
        synchronized (scheduled) {
            // An alarm that fires after a cancel, or a second time, finds no entry and returns
            // here.
            notification = scheduled.remove(id);
        }
        if (notification == null) {
            return;
        }
        Context context = KonyMain.getAppContext();
        // A tap opens the current activity's class, or KonyMain when no activity exists.
        Intent tap = new Intent(context, KonyMain.getActivityContext() == null
                ? KonyMain.class : KonyMain.getActivityContext().getClass());
        Notification.Builder builder = new Notification.Builder(context, NotificationSettingsManager.channel())
                .setSmallIcon(android.R.drawable.ic_dialog_info)
                .setContentTitle(text(notification.getTable("title")))
                .setContentText(text(notification.getTable("message")))
                .setAutoCancel(true)
                .setContentIntent(PendingIntent.getActivity(context, id.hashCode(), tap,
                        PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
        // Buttons are added only when categoryId names a registered category.
        NotificationSettingsManager.addActions(builder, notification.getTable("categoryId"), tap);
        NotificationSettingsManager.manager().notify(id, 0, builder.build());
        // appState 2 selects the offline callback; any other state selects the online one.
        Function callback = KonyMain.appState == 2 ? offlineCallback : onlineCallback;
        if (callback != null) {
            // The message has the same shape as PaymentHandler's post: what 7, the callback as
            // obj, and the table under "key0".
            Message msg = KonyMain.getMainHandler().obtainMessage(7, callback);
            Bundle data = new Bundle();
            data.putSerializable("key0", notification);
            msg.setData(data);
            msg.sendToTarget();
        }
    }

    /** Receives the alarm of a local notification. */
    public static final class AlarmReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A null or unknown id finds no entry in fire, so nothing is posted.
            fire(intent.getStringExtra("id"));
        }
    }
}
