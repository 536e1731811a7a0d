/*
 * Keeps one process-wide application context for the sync library. Setting a different context
 * clears the cached object services and passes the context to the network helper. The database
 * helper reads it back to decide which database file to open.
 */
package sync.kony.com.syncv2library.Android.ApplicationObjects;

import android.content.Context;

import com.wellato.sdkcommons.Network.KNYNetworkHelper;

import sync.kony.com.syncv2library.Android.GenericObject.KSSDKObjectService;

/**
 * Holds the application context of the sync library (and hands it to the network layer).
 */
public final class KSApplicationObject {
    private static final KSApplicationObject INSTANCE = new KSApplicationObject();
    /**
     * Volatile, so the sync executor thread sees a context set on another thread.
     */
    private volatile Context applicationContext;

    public static KSApplicationObject getInstance() {
        return INSTANCE;
    }

    public final void setApplicationContext(Context context) {
        // Contexts are compared by identity, so setting the same context again keeps the cached
        // services.
        if (context != applicationContext) {
            KSSDKObjectService.clearRegistry();
        }
        applicationContext = context;
        KNYNetworkHelper.setApplicationContext(context);
    }

    public final Context getApplicationContext() {
        return applicationContext;
    }
}
