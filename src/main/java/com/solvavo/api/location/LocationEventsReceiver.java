/*
 * Routes location broadcasts by action to the matching job service, for watch updates or geofence
 * transitions.
 */
package com.solvavo.api.location;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives the PendingIntents of background watches and geofences and enqueues their work.
 */
public final class LocationEventsReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // Intents with any other action, or none, are ignored.
        if (GeoLocationManager.PROCESS_UPDATES.equals(intent.getAction())) {
            KonyLocationUpdatesJobIntentService.enqueue(context, intent);
        } else if (GeofenceManager.TRANSITION.equals(intent.getAction())) {
            KonyGeoTransitionsJobIntentService.enqueue(context, intent);
        }
    }
}
