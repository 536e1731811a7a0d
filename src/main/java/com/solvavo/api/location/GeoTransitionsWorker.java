/*
 * Maps a proximity-alert intent to an ENTER or EXIT geofence event for the id it carries.
 */
package com.solvavo.api.location;

import android.content.Intent;
import android.location.LocationManager;

/**
 * Turns a proximity alert, as KonyGeoTransitionsJobIntentService receives it, into an ENTER or EXIT event.
 */
public final class GeoTransitionsWorker {
    private static final GeoTransitionsWorker instance = new GeoTransitionsWorker();

    public static GeoTransitionsWorker getInstance() {
        return instance;
    }

    public void onHandleWork(Intent intent) {
        String id = intent.getStringExtra("requestId");
        // A missing requestId or an id absent from the stored fences gives no event; a missing
        // entering extra counts as EXIT.
        double[] fence = GeofenceManager.getInstance().fence(id);
        if (fence != null) {
            GeofenceManager.getInstance().invokeGeofenceCallback(id, fence[0], fence[1],
                    intent.getBooleanExtra(LocationManager.KEY_PROXIMITY_ENTERING, false) ? "ENTER" : "EXIT", null, null);
        }
    }
}
