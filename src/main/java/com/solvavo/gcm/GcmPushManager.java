/*
 * The app's push manager on GCM (com.solvavo.fcm.FcmPushManager, on FCM, reuses it): registers with the push
 * service and hands the token or the error to PushManager, deregisters, and receives the data
 * messages: in the foreground straight to PushManager, in the background as a notification whose
 * tap opens the app with the message.
 */
package com.solvavo.gcm;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.solvavo.android.KonyMain;
import com.solvavo.notification.NotificationSettingsManager;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import app.imaging.PushManager;
import standin.PushService;

public class GcmPushManager extends PushManager {
    private String token;

    /** voltmx.push.register: registers for the sender id; the token reaches the app in a registration intent. */
    @Override
    public void register(String senderId) {
        try {
            token = PushService.register(senderId, KonyMain.getAppContext().getPackageName(), this::onMessage);
        } catch (IOException e) {
            deliverRegistrationFailure(e.getMessage());
            return;
        }
        Bundle regid = new Bundle();
        regid.putString("push-msg-regid", token);
        deliverPushNotificationMessage(new Intent().putExtra("push-notification-regid", regid), KonyMain.appState);
    }

    /** voltmx.push.deRegister. */
    @Override
    public void unregister() {
        PushService.unregister();
        deliverUnregistrationSuccess();
    }

    /** A data message from the push service. */
    private void onMessage(Map<String, String> data) {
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
            return;
        }
        String[] text = NotificationSettingsManager.titleAndDescription(data);
        Notification notification = new Notification.Builder(context, NotificationSettingsManager.channel())
                .setSmallIcon(android.R.drawable.ic_dialog_email)
                .setContentTitle(text[0]).setContentText(text[1]).setAutoCancel(true)
                .setContentIntent(PendingIntent.getActivity(context, token.hashCode(), intent,
                        PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT))
                .build();
        context.getSystemService(android.app.NotificationManager.class).notify(token, 1, notification);
    }
}
