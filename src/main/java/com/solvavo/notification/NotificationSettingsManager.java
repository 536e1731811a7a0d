package com.solvavo.notification;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationChannelGroup;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.solvavo.android.KonyMain;
import com.solvavo.vm.LuaError;
import com.solvavo.vm.LuaNil;
import com.solvavo.vm.LuaTable;

import java.util.HashMap;
import java.util.Map;

/**
 * Notification settings of the app: the channel (and its group) that notifications are posted on,
 * the action categories that give them buttons, and where push notifications take their title and
 * description from.
 */
public final class NotificationSettingsManager {
    private static final Map<Object, LuaTable> categories = new HashMap<>();
    private static String channelId = "default";
    private static String channelName = "Notifications";
    private static String channelDescription;
    private static int importance = NotificationManager.IMPORTANCE_DEFAULT;
    private static String groupId;
    private static boolean showBadge = true;
    private static String titleKey;
    private static String descKey;

    private static LuaTable table(Object[] args, String method, String... required) {
        if (args.length < 1 || !(args[0] instanceof LuaTable)) {
            throw new LuaError(101, "Error", "Invalid arguments for voltmx.notificationsettings." + method + "()");
        }
        LuaTable table = (LuaTable) args[0];
        for (String key : required) {
            if (!(table.getTable(key) instanceof String)) {
                throw new LuaError(102, "Error", key + " missing for voltmx.notificationsettings." + method + "()");
            }
        }
        return table;
    }

    /** An action {id, label} that a notification of its category shows as a button. */
    public static Object[] createAction(Object[] args) {
        LuaTable config = table(args, "createAction", "id", "label");
        LuaTable action = new LuaTable();
        action.setTable("id", config.getTable("id"));
        action.setTable("label", config.getTable("label"));
        return new Object[]{action};
    }

    /** A category {id, actions}: the actions of the notifications that name it. */
    public static Object[] createCategory(Object[] args) {
        LuaTable config = table(args, "createCategory", "id");
        LuaTable category = new LuaTable();
        category.setTable("id", config.getTable("id"));
        category.setTable("actions", config.getTable("actions") instanceof LuaTable ? config.getTable("actions") : new LuaTable());
        return new Object[]{category};
    }

    /** Makes the categories in the list the ones notifications can name. */
    public static void registerCategory(Object[] args) {
        LuaTable list = table(args, "registerCategory");
        synchronized (categories) {
            categories.clear();
            for (Object category : list.list) {
                categories.put(((LuaTable) category).getTable("id"), (LuaTable) category);
            }
        }
    }

    /**
     * Sets the channel {channelId, channelName, channelDescription, importance, groupId, groupName}
     * and creates it (and its group) now.
     */
    public static void setProperties(Object[] args) {
        LuaTable properties = table(args, "setProperties", "channelId", "channelName");
        channelId = (String) properties.getTable("channelId");
        channelName = (String) properties.getTable("channelName");
        Object description = properties.getTable("channelDescription");
        channelDescription = description instanceof String ? (String) description : null;
        Object level = properties.getTable("importance");
        importance = level instanceof Double ? ((Double) level).intValue() : NotificationManager.IMPORTANCE_DEFAULT;
        Object group = properties.getTable("groupId");
        groupId = group instanceof String ? (String) group : null;
        if (groupId != null) {
            Object groupName = properties.getTable("groupName");
            manager().createNotificationChannelGroup(new NotificationChannelGroup(groupId,
                    groupName instanceof String ? (String) groupName : groupId));
        }
        channel();
    }

    /** Whether channels show a badge; only channels created from now on take it. */
    public static void setShowBadge(Object[] args) {
        if (args.length < 1 || !(args[0] instanceof Boolean)) {
            throw new LuaError(101, "Error", "Invalid arguments for voltmx.notificationsettings.setShowBadge()");
        }
        showBadge = (Boolean) args[0];
    }

    /** The payload keys that push notifications take their title and description from; nil for none. */
    public static void pickTitleAndDescriptionFromPushPayload(Object[] args) {
        titleKey = args.length > 0 && args[0] instanceof String ? (String) args[0] : null;
        descKey = args.length > 1 && args[1] instanceof String ? (String) args[1] : null;
    }

    /** Title and description of a push notification: the payload's values under the picked keys, or null. */
    public static String[] titleAndDescription(Map<String, String> payload) {
        return new String[]{titleKey == null ? null : payload.get(titleKey), descKey == null ? null : payload.get(descKey)};
    }

    static NotificationManager manager() {
        return (NotificationManager) KonyMain.getAppContext().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /** The channel notifications are posted on, created when it does not exist. */
    public static String channel() {
        if (manager().getNotificationChannel(channelId) == null) {
            NotificationChannel channel = new NotificationChannel(channelId, channelName, importance);
            channel.setDescription(channelDescription);
            channel.setGroup(groupId);
            channel.setShowBadge(showBadge);
            manager().createNotificationChannel(channel);
        }
        return channelId;
    }

    /** Adds the buttons of the category to the notification; a tap opens the app with the action's id. */
    public static void addActions(Notification.Builder builder, Object categoryId, Intent tapIntent) {
        LuaTable category;
        synchronized (categories) {
            category = categories.get(categoryId);
        }
        if (category == null || categoryId == LuaNil.nil) {
            return;
        }
        Context context = KonyMain.getAppContext();
        for (Object item : ((LuaTable) category.getTable("actions")).list) {
            LuaTable action = (LuaTable) item;
            Intent intent = new Intent(tapIntent).putExtra("actionId", (String) action.getTable("id"));
            PendingIntent pending = PendingIntent.getActivity(context, intent.hashCode(), intent,
                    PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
            builder.addAction(new Notification.Action.Builder(null, (String) action.getTable("label"), pending).build());
        }
    }
}
