/*
 * Static holder for the application context, set through setApplicationContext and read by
 * KNYHttpConnector for each request; isTablet returns false until a context is set.
 */
package com.wellato.sdkcommons.Network;

import android.content.Context;

/**
 * Holds the application context the network layer uses.
 */
public final class KNYNetworkHelper {
    private static Context applicationContext;

    private KNYNetworkHelper() {
    }

    public static void setApplicationContext(Context context) {
        applicationContext = context;
    }

    public static Context getApplicationContext() {
        return applicationContext;
    }

    public static boolean isTablet() {
        return applicationContext != null
                && applicationContext.getResources().getConfiguration().smallestScreenWidthDp >= 600;
    }
}
