package com.solvavo.api.location;

import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;

/**
 * Hands the location updates of a background watch, as KonyLocationUpdatesJobIntentService receives them, to
 * the watch.
 */
public final class LocationUpdatesDispatcher {
    private static final LocationUpdatesDispatcher instance = new LocationUpdatesDispatcher();

    public static LocationUpdatesDispatcher getInstance() {
        return instance;
    }

    /** Only intents with the action are updates. */
    public void dispatch(Intent intent, String action) {
        if (action.equals(intent.getAction())) {
            Location location = intent.getParcelableExtra(LocationManager.KEY_LOCATION_CHANGED, Location.class);
            GeoLocationManager.getInstance().deliver(intent.getLongExtra("watchId", 0), location);
        }
    }
}
