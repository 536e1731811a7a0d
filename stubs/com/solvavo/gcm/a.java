/*
 * Stands in for the push registration service (GCM; com.solvavo.fcm.a is the FCM one) and its push
 * server. register issues a token made from the sender id and the app's package; send delivers a
 * data message to the app registered under a token through the intents PushManager reads.
 */
package com.solvavo.gcm;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.solvavo.android.KonyMain;
import com.solvavo.notification.NotificationSettingsManager;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.List;
import java.util.Map;

import app.imaging.PushManager;

public class a extends PushManager {
    private static String token;

    /** The token reaches the app in a registration intent; an empty sender id is refused. */
    @Override
    public void register(String senderId) {
        if (senderId.isEmpty()) {
            deliverRegistrationFailure("INVALID_SENDER");
            return;
        }
        try {
            StringBuilder hex = new StringBuilder();
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(
                    (senderId + "/" + KonyMain.getAppContext().getPackageName()).getBytes(StandardCharsets.UTF_8));
            for (byte b : digest) {
                hex.append(String.format("%02x", b));
            }
            token = hex.toString();
        } catch (NoSuchAlgorithmException e) {
            deliverRegistrationFailure("SERVICE_NOT_AVAILABLE");
            return;
        }
        Bundle regid = new Bundle();
        regid.putString("push-msg-regid", token);
        deliverPushNotificationMessage(new Intent().putExtra("push-notification-regid", regid), KonyMain.appState);
    }

    @Override
    public void unregister() {
        token = null;
        deliverUnregistrationSuccess();
    }

    /**
     * The push server: sends the data to the app registered under the token; false when none is.
     * In the foreground the app gets it at once; in the background it is shown as a notification
     * whose tap opens the app with it.
     */
    public static boolean send(String to, Map<String, String> data) {
        if (token == null || !token.equals(to)) {
            return false;
        }
        Intent message = new Intent();
        data.forEach(message::putExtra);
        List<String[]> extras = extractPushExtras(message);
        Bundle msg = new Bundle();
        msg.putStringArray("push-msg-keys", extras.get(0));
        msg.putStringArray("push-msg-values", extras.get(1));
        Context context = KonyMain.getAppContext();
        Intent intent = new Intent(context, KonyMain.getActivityContext().getClass()).putExtra("push-notification-msg", msg);
        if (KonyMain.appState != 2) {
            deliverPushNotificationMessage(intent, KonyMain.appState);
            return true;
        }
        String[] text = NotificationSettingsManager.titleAndDescription(data);
        Notification notification = new Notification.Builder(context, NotificationSettingsManager.channel())
                .setSmallIcon(android.R.drawable.ic_dialog_email)
                .setContentTitle(text[0]).setContentText(text[1]).setAutoCancel(true)
                .setContentIntent(PendingIntent.getActivity(context, to.hashCode(), intent,
                        PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT))
                .build();
        context.getSystemService(android.app.NotificationManager.class).notify(to, 1, notification);
        return true;
    }
}
