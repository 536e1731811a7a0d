/*
 * Syncs every object service recorded by SetupManager in one queued session. It resolves each
 * service and takes a copy of its object metadata. When asked, it adds the services' objects to
 * listOfObjects for removal after upload. It then passes index-aligned lists to
 * SyncSession.startAll and turns the session result into the caller's callback, shaping the stats
 * by the "getSyncStats" option. listOfObjects is shared with SyncSession, which reads it during
 * the session and clears it when the session ends.
 */
package sync.kony.com.syncv2library.Android.Engine;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import sync.kony.com.syncv2library.Android.Constants.StatsOptionsConstants;
import sync.kony.com.syncv2library.Android.Exceptions.OfflineObjectsException;
import sync.kony.com.syncv2library.Android.GenericObject.KSSDKObjectService;
import sync.kony.com.syncv2library.Android.Interfaces.Handlers.ICompletionHandler;
import sync.kony.com.syncv2library.Android.ObjectModel.ObjectMetadata;
import sync.kony.com.syncv2library.Android.Setup.SetupManager;
import sync.kony.com.syncv2library.Android.Stats.Stats;
import sync.kony.com.syncv2library.Android.SyncMFInterface.SyncCallback;
import sync.kony.com.syncv2library.Android.SyncMFInterface.SyncProgressCallback;
import sync.kony.com.syncv2library.Android.Utils.OptionsHelper;
import sync.kony.com.syncv2library.Android.Utils.SyncMFUtils;

/**
 * Syncs every set-up object service in one session.
 */
public final class ApplicationSyncHelper {
    private static final String TAG = "ApplicationSyncHelper";
    private static final ApplicationSyncHelper INSTANCE = new ApplicationSyncHelper();
    /**
     * Objects whose records leave the device once uploaded (and are not downloaded) in the coming session.
     */
    public static final Collection<String> listOfObjects = ConcurrentHashMap.newKeySet();

    public static ApplicationSyncHelper getSharedInstance() {
        return INSTANCE;
    }

    /**
     * Gives the callback {"status": 0[, "syncStats"]} or the error; throws IllegalStateException before setup.
     */
    public final void startSync(final Map<String, Object> options, final SyncCallback callback, SyncProgressCallback progressCallback) {
        List<KSSDKObjectService> services = new ArrayList<>();
        List<List<ObjectMetadata>> objects = new ArrayList<>();
        try {
            // The iteration order of this key set is the order in which the session syncs the
            // services. services and objects must stay index-aligned, because startAll pairs them
            // by position.
            for (String name : SetupManager.getSharedInstance().getObjectServicesListContext().keySet()) {
                KSSDKObjectService service = KSSDKObjectService.getInstanceByName(name);
                services.add(service);
                // A copy of the metadata list is queued, so later changes to the service's own
                // list do not reach the session.
                objects.add(new ArrayList<>(service.getObjectsMetadata()));
                // Only the presence of the key is checked. Even "removeAfterUpload": false lists
                // the objects, so they are skipped on download and removed from the main table
                // once uploaded.
                if (options != null && options.containsKey("removeAfterUpload")) {
                    listOfObjects.addAll(service.getObjectNames());
                }
            }
        } catch (OfflineObjectsException e) {
            // Lookup failures reach the caller synchronously as an unchecked exception, before
            // anything is queued.
            throw new IllegalStateException(e.getMessage(), e);
        }
        // With no service set up, nothing is queued and the callback is never called.
        if (services.isEmpty()) {
            throw new IllegalStateException("no object service is set up");
        }
        SyncSession.startAll(services, objects, new ICompletionHandler() {
            @Override
            public void completion(Object result, OfflineObjectsException error) {
                // Session errors, including cancellation, go to the failure side of the callback.
                if (error != null) {
                    SyncMFUtils.invokeFailureCallBack(callback, error, TAG, "Callbacks are not provided. Application sync failed: " + error.getMessage());
                    return;
                }
                HashMap<String, Object> resultMap = (HashMap<String, Object>) result;
                // The raw Stats object is always taken out of the result. It goes back only as a
                // map, and only when the options ask for stats.
                Stats stats = (Stats) resultMap.remove("syncStats");
                if (OptionsHelper.shouldSendSyncStatsInResponse(options)) {
                    // toMap gets true only when "getSyncStats" maps to TRUE (per-object stats);
                    // SUMMARY gives false.
                    resultMap.put("syncStats", stats.toMap(OptionsHelper.sendSyncStatsInResponse(options.get("getSyncStats").toString())
                            == StatsOptionsConstants.TRUE));
                }
                SyncMFUtils.invokeSuccessCallBack(callback, resultMap, TAG, "Callbacks are not provided. Application sync completed.");
            }
        }, progressCallback);
    }
}
