/*
 * Creates and removes the sync database's schema. setup runs on the same single-thread executor as
 * sync sessions. For each listed service it fetches the metadata from the server and builds a
 * KSSDKObjectService from it. It then writes the setup table, the meta-info table, the service's
 * object tables and its saved setup row in one transaction, and reports through the completion
 * handler. dropAllApplicationTables runs on the caller's thread: it drops every non-internal table
 * in one transaction, then clears the service registry and the upload cache.
 */
package sync.kony.com.syncv2library.Android.Engine;

import com.wellato.sdkcommons.Database.KNYPreparedStatement;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.json.JSONException;

import sync.kony.com.syncv2library.Android.Database.KSSyncDatabaseHelper;
import sync.kony.com.syncv2library.Android.Exceptions.OfflineObjectsException;
import sync.kony.com.syncv2library.Android.GenericObject.KSSDKObjectService;
import sync.kony.com.syncv2library.Android.GenericObject.KSSyncMetaInfo;
import sync.kony.com.syncv2library.Android.Interfaces.Handlers.ICompletionHandler;
import sync.kony.com.syncv2library.Android.Logger.SyncLogger;
import sync.kony.com.syncv2library.Android.Setup.SetupManager;
import sync.kony.com.syncv2library.Android.UploadCacheManager.UploadCacheManager;
import sync.kony.com.syncv2library.Android.Utils.CommonUtils;

/**
 * Sets up the offline database of object services from their server metadata, and drops it.
 */
public final class SyncEngine {
    private static final String TAG = "SyncEngine";
    private static final SyncEngine INSTANCE = new SyncEngine();

    public static SyncEngine getSharedInstance() {
        return INSTANCE;
    }

    /**
     * Fetches each service's metadata from "url" + name + "/metadata" ("url" from its entry in the list) and
     * creates its tables. Completes with {"status": 0}, or with the error.
     */
    public final void setup(final Map<String, Map<String, String>> objectServicesList, HashMap<String, Object> options,
                            final ICompletionHandler completionHandler) {
        // Queued behind any pending sync sessions, so a setup never overlaps a session.
        SyncSession.submit(new Callable<Object>() {
            @Override
            public Object call() {
                try {
                    // Runs on the executor thread, so validation errors are reported through the
                    // handler with code 2304 rather than thrown to the caller.
                    if (objectServicesList == null || objectServicesList.isEmpty()) {
                        throw invalid("objectServicesList is null or empty");
                    }
                    for (Map.Entry<String, Map<String, String>> service : objectServicesList.entrySet()) {
                        // A service with a null map or a missing "url" is rejected. The name is
                        // appended to the url directly. Example: "base/" and "orders" request
                        // "base/orders/metadata", so the url needs its trailing separator.
                        String url = service.getValue() == null ? null : service.getValue().get("url");
                        if (CommonUtils.isNullOrEmptyString(service.getKey()) || CommonUtils.isNullOrEmptyString(url)) {
                            throw invalid("each object service needs a name and a url");
                        }
                        // Blocks this thread until the server answers. A network failure arrives
                        // as an OfflineObjectsException carrying the network error code.
                        String metadata = SyncSession.request(url + service.getKey() + "/metadata", null);
                        KSSDKObjectService objectService = new KSSDKObjectService(service.getKey(), url, metadata);
                        ArrayList<KNYPreparedStatement> statements = new ArrayList<>();
                        // These statements share one transaction, so a failure in any of them
                        // leaves none of this service's tables or its setup row written.
                        statements.add(new KNYPreparedStatement(SetupManager.CREATE_TABLE, new ArrayList<>()));
                        statements.add(new KNYPreparedStatement(KSSyncMetaInfo.CREATE_TABLE, new ArrayList<>()));
                        statements.addAll(objectService.buildCreateTableStatements());
                        statements.add(SetupManager.buildSaveStatement(service.getKey(), url, service.getValue(), metadata));
                        // Each service commits on its own. If a later service fails, services set
                        // up earlier in the loop stay set up, and the handler only receives the
                        // error.
                        KSSyncDatabaseHelper.executePreparedStatementsAsTransaction(statements);
                        // Runs only after this service's statements have committed.
                        KSSDKObjectService.clearRegistry();
                        SyncLogger.getSharedInstance().logInfo(TAG, "Object service " + service.getKey() + " is set up");
                    }
                    HashMap<String, Object> result = new HashMap<>(2);
                    result.put("status", 0);
                    completionHandler.completion(result, null);
                } catch (OfflineObjectsException e) {
                    completionHandler.completion(null, e);
                } catch (JSONException | RuntimeException e) {
                    completionHandler.completion(null, new OfflineObjectsException(2410, "OfflineObjectsError",
                            String.format("%s: %s", "An error occurred during setup", e.getMessage()), e));
                }
                // The outcome travels only through the handler; the Callable's return value is not
                // used.
                return null;
            }
        });
    }

    /**
     * Builds the exception without throwing it; callers throw it themselves.
     */
    private static OfflineObjectsException invalid(String message) {
        return new OfflineObjectsException(2304, "OfflineObjectsError", String.format("%s: %s",
                "Supplied options are invalid, common causes are incorrect property name or value or data types", message));
    }

    /**
     * Drops every table of the offline database.
     */
    public static boolean dropAllApplicationTables(HashMap<String, Object> options) throws OfflineObjectsException {
        // SQLite's internal tables and android_metadata are kept, and every other table, including
        // the setup and meta-info tables, is dropped. A failure in this read propagates with its
        // own code 2000, not 2430.
        List<HashMap<String, Object>> tables = KSSyncDatabaseHelper.executeSelectQuery(
                "SELECT name FROM sqlite_master WHERE type = 'table' AND name NOT LIKE 'sqlite_%' AND name != 'android_metadata'");
        ArrayList<KNYPreparedStatement> statements = new ArrayList<>(tables.size());
        for (HashMap<String, Object> table : tables) {
            statements.add(new KNYPreparedStatement("DROP TABLE IF EXISTS [" + table.get("name") + "]", new ArrayList<>()));
        }
        try {
            // A failed drop rolls back every drop and is rethrown as 2430. The registry and upload
            // cache are then left as they were.
            KSSyncDatabaseHelper.executePreparedStatementsAsTransaction(statements);
        } catch (OfflineObjectsException e) {
            throw new OfflineObjectsException(2430, "OfflineObjectsError", "An error occurred while dropping the database", e);
        }
        KSSDKObjectService.clearRegistry();
        UploadCacheManager.getSharedInstance().clearAll();
        // Either returns true or throws; it never returns false.
        return true;
    }
}
