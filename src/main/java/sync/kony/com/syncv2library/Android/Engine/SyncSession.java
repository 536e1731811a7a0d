/*
 * Runs sync sessions on a single-thread executor that setup also uses, so work executes one task
 * at a time in submission order. startAll marks its services as running and then, on the executor,
 * syncs each service in list order. For each one it uploads the pending history and then downloads
 * each object, collecting one Stats. At the end it always clears the running, cancelled and
 * removal-after-upload sets before calling the completion handler once. cancel only sets a flag,
 * which checkCancelled turns into an error at the next step boundary. request turns the network
 * layer's callback into a blocking call made on the executor thread.
 */
package sync.kony.com.syncv2library.Android.Engine;

import com.wellato.sdkcommons.Database.KNYPreparedStatement;
import com.wellato.sdkcommons.Database.KNYSelectPreparedStatement;
import com.wellato.sdkcommons.Database.QueryBuilder.KNYPreparedStatementBuilderFactory;
import com.wellato.sdkcommons.Database.QueryBuilder.KNYPreparedStatementBuilderType;
import com.wellato.sdkcommons.Exceptions.KNYDatabaseException;
import com.wellato.sdkcommons.Exceptions.NetworkException;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import sync.kony.com.syncv2library.Android.Constants.SDKObjectRecordAction;
import sync.kony.com.syncv2library.Android.Constants.TableType;
import sync.kony.com.syncv2library.Android.Database.KSSyncDatabaseHelper;
import sync.kony.com.syncv2library.Android.Exceptions.OfflineObjectsException;
import sync.kony.com.syncv2library.Android.GenericObject.KSSDKObjectService;
import sync.kony.com.syncv2library.Android.GenericObject.KSSyncMetaInfo;
import sync.kony.com.syncv2library.Android.Interfaces.Handlers.ICompletionHandler;
import sync.kony.com.syncv2library.Android.Interfaces.Handlers.INetworkSyncCallback;
import sync.kony.com.syncv2library.Android.Logger.SyncLogger;
import sync.kony.com.syncv2library.Android.ObjectModel.ObjectAttribute;
import sync.kony.com.syncv2library.Android.ObjectModel.ObjectMetadata;
import sync.kony.com.syncv2library.Android.Stats.Stats;
import sync.kony.com.syncv2library.Android.SyncMFInterface.SyncProgressCallback;
import sync.kony.com.syncv2library.Android.UploadCacheManager.UploadCacheManager;
import sync.kony.com.syncv2library.Android.Utils.CommonUtils;
import sync.kony.com.syncv2library.Android.Utils.MarkForUploadUtils;
import sync.kony.com.syncv2library.Android.Utils.SyncNetworkUtils;

/**
 * Runs sync sessions, one at a time on the engine's thread. A session uploads the pending history rows of its
 * objects in one POST to url + service + "/upload" ({"uploadsessionno", "changes": [{"object", "changetype",
 * "data"}]}), then per object downloads the server's changes since its last download from
 * url + service + "/download?object=..&since=.." ({"records": [{"data", "version", "deleted"}], "synctime"}).
 */
public final class SyncSession {
    private static final String TAG = "SyncSession";
    /**
     * One thread, so a blocking network request stalls every task queued after it until it
     * returns.
     */
    private static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor();
    /**
     * Names of services with a queued or running session; cancel only acts on names in this set.
     */
    private static final Set<String> running = ConcurrentHashMap.newKeySet();
    /**
     * Cancel requests, checked between steps and removed when the session ends.
     */
    private static final Set<String> cancelled = ConcurrentHashMap.newKeySet();

    private SyncSession() {
    }

    /**
     * Package-private so SyncEngine's setup shares the session queue.
     */
    static void submit(Callable<Object> task) {
        EXECUTOR.submit(task);
    }

    /**
     * Queues a session for the objects of a service; the handler gets {"status": 0, "syncStats": Stats} or the error.
     */
    public static void start(KSSDKObjectService service, List<ObjectMetadata> objects, Map<String, Object> options,
                             ICompletionHandler completionHandler, SyncProgressCallback progressCallback) {
        // Wraps the single service and its objects in one-element lists so startAll handles both
        // paths.
        startAll(Collections.singletonList(service), Collections.singletonList(objects), completionHandler, progressCallback);
    }

    static void startAll(final List<KSSDKObjectService> services, final List<List<ObjectMetadata>> objects,
                         final ICompletionHandler completionHandler, final SyncProgressCallback progressCallback) {
        // Marked on the caller's thread before queuing, so a session can be cancelled while it
        // still waits in the queue.
        for (KSSDKObjectService service : services) {
            running.add(service.getObjectServiceName());
        }
        submit(new Callable<Object>() {
            @Override
            public Object call() {
                // One Stats is shared by all services of the session.
                Stats stats = new Stats();
                HashMap<String, Object> result = null;
                OfflineObjectsException error = null;
                try {
                    // The first failing service stops the rest. Uploads and downloads already
                    // committed by earlier services stay in the database.
                    for (int i = 0; i < services.size(); i++) {
                        run(services.get(i), objects.get(i), stats, progressCallback);
                    }
                    result = new HashMap<>(4);
                    result.put("status", 0);
                    result.put("syncStats", stats);
                } catch (OfflineObjectsException e) {
                    SyncLogger.getSharedInstance().logError(TAG, "Sync session failed: " + e.getMessage());
                    error = e;
                } catch (JSONException | RuntimeException e) {
                    error = new OfflineObjectsException(2460, "OfflineObjectsError",
                            String.format("%s: %s", "An error has occurred in the sync layer", e.getMessage()), e);
                } finally {
                    // Cleanup runs on success and on failure. Afterwards cancel for these names
                    // returns false, and a stale cancel cannot stop a later session.
                    for (KSSDKObjectService service : services) {
                        running.remove(service.getObjectServiceName());
                        cancelled.remove(service.getObjectServiceName());
                    }
                    // The removal list is cleared after every session, so "removeAfterUpload" only
                    // applies to the session it was set for.
                    ApplicationSyncHelper.listOfObjects.clear();
                }
                // Called outside the finally block, after cleanup. Exactly one of result and error
                // is non-null.
                completionHandler.completion(result, error);
                return null;
            }
        });
    }

    /**
     * @return true when a session of the service was queued or running; it stops before its next step
     */
    public static boolean cancel(String serviceName) {
        // Unknown or finished services are not flagged.
        if (!running.contains(serviceName)) {
            return false;
        }
        cancelled.add(serviceName);
        return true;
    }

    /**
     * Checked only between steps. A request already in flight completes, and the transaction it
     * leads to is committed before the session stops.
     */
    private static void checkCancelled(String serviceName) throws OfflineObjectsException {
        if (cancelled.contains(serviceName)) {
            throw new OfflineObjectsException(2460, "OfflineObjectsError",
                    String.format("%s: %s", "An error has occurred in the sync layer", "the sync session of " + serviceName + " was cancelled"));
        }
    }

    private static void run(KSSDKObjectService service, List<ObjectMetadata> objects, Stats stats, SyncProgressCallback progressCallback)
            throws OfflineObjectsException, JSONException {
        String name = service.getObjectServiceName();
        checkCancelled(name);
        upload(service, objects, stats, progressCallback);
        for (ObjectMetadata object : objects) {
            checkCancelled(name);
            // Objects listed for removal after upload are uploaded but not downloaded.
            if (!ApplicationSyncHelper.listOfObjects.contains(object.getName())) {
                download(service, object, stats, progressCallback);
            }
        }
    }

    /**
     * Collects the non-deferred history rows of all the service's objects, sorts them by replay
     * number and sends them in one POST. The sent rows are cached under the service name during
     * the request. After the server answers, the rows are taken back from the cache and removed,
     * and the upload session number is incremented.
     */
    private static void upload(KSSDKObjectService service, List<ObjectMetadata> objects, Stats stats, SyncProgressCallback progressCallback)
            throws OfflineObjectsException, JSONException {
        String name = service.getObjectServiceName();
        List<HashMap<String, Object>> uploaded = new ArrayList<>();
        for (ObjectMetadata object : objects) {
            // Rows whose change-type code is in the deferred set stay in the history table until
            // they are marked for upload.
            List<HashMap<String, Object>> rows = KSSyncDatabaseHelper.executeSelectQuery("SELECT * FROM ["
                    + CommonUtils.getSQLTableName(object.getFullyQualifiedName(), TableType.History) + "] WHERE konysyncchangetype NOT IN ('"
                    + MarkForUploadUtils.getDeferredActionCodesAsString() + "')");
            for (HashMap<String, Object> row : rows) {
                // Tags each row with its metadata. After the sort mixes objects together, each row
                // still knows its object, table and attributes.
                row.put("konysyncobject", object);
                uploaded.add(row);
            }
        }
        // The changes go up in the order they were made, across the objects of the service.
        uploaded.sort((a, b) -> Integer.compare((Integer) a.get("replaysequencenumber"), (Integer) b.get("replaysequencenumber")));
        JSONArray changes = new JSONArray();
        // Only attributes declared in the metadata are sent, and missing or null values become
        // JSON null. Bookkeeping columns and the tag are left out.
        for (HashMap<String, Object> row : uploaded) {
            ObjectMetadata object = (ObjectMetadata) row.get("konysyncobject");
            JSONObject data = new JSONObject();
            for (String attribute : object.getAttributes().keySet()) {
                data.put(attribute, row.get(attribute) == null ? JSONObject.NULL : row.get(attribute));
            }
            // Base code 10 is sent as "create" and 40 as "delete"; every other base code is sent
            // as "update".
            int base = CommonUtils.getBaseORMActionFromRecordActionCode((Integer) row.get("konysyncchangetype"));
            changes.put(new JSONObject().put("object", object.getName()).put("data", data).put("changetype",
                    base == SDKObjectRecordAction.create.getActionCode() ? "create" : base == SDKObjectRecordAction.delete.getActionCode() ? "delete" : "update"));
        }
        // With nothing pending, there is no request, no session number increment and no progress
        // call.
        if (changes.length() == 0) {
            return;
        }
        // Stored before the request. If the request throws, the method exits and this entry stays
        // in the cache.
        UploadCacheManager.getSharedInstance().put(name, uploaded);
        request(service.getUrl() + name + "/upload", new JSONObject().put("uploadsessionno",
                service.getMetaInfo().getUploadSyncVersionNumber()).put("changes", changes).toString());
        // When the cache returns nothing for this name, no local rows are deleted, but the session
        // number below is still incremented.
        List<HashMap<String, Object>> taken = UploadCacheManager.getSharedInstance().remove(name);
        if (taken != null) {
            removeUploaded(taken, stats);
        }
        service.getMetaInfo().incrementUploadSyncVersionNumber();
        // The reported count is the number of changes sent, not the number of records.
        progress(progressCallback, name, "upload", changes.length());
    }

    /**
     * Drops the uploaded history rows, and the _ORIGINAL snapshot of records left with no history; records of
     * objects listed for removal after upload leave the main table too.
     */
    private static void removeUploaded(List<HashMap<String, Object>> rows, Stats stats) throws OfflineObjectsException {
        ArrayList<KNYPreparedStatement> statements = new ArrayList<>();
        // Groups the history rows by record, in first-seen order, so each record is checked once
        // after the deletes, however many changes it had.
        Map<Map<String, Object>, ObjectMetadata> records = new LinkedHashMap<>();
        for (HashMap<String, Object> row : rows) {
            ObjectMetadata object = (ObjectMetadata) row.get("konysyncobject");
            HashMap<String, Object> where = primaryKeys(object, row);
            records.put(where, object);
            where = new HashMap<>(where);
            where.put("replaysequencenumber", row.get("replaysequencenumber"));
            where.put("konysyncchangetype", row.get("konysyncchangetype"));
            // Deletes by key plus replay number and change type. A history row written for the
            // same record after this upload began is kept.
            statements.add(statement(object, TableType.History, KNYPreparedStatementBuilderType.KSPreparedStatementBuilderTypeDelete, where, null));
            // Counts history rows, not records. A record changed three times adds 3.
            stats.addUploaded(object.getName(), 1);
        }
        // The history deletes commit in their own transaction first, so the history check below
        // sees them gone.
        KSSyncDatabaseHelper.executePreparedStatementsAsTransaction(statements);
        statements.clear();
        for (Map.Entry<Map<String, Object>, ObjectMetadata> record : records.entrySet()) {
            ObjectMetadata object = record.getValue();
            // A record that still has later local history keeps its original snapshot.
            if (select(object, TableType.History, record.getKey()).isEmpty()) {
                statements.add(statement(object, TableType.Original, KNYPreparedStatementBuilderType.KSPreparedStatementBuilderTypeDelete, record.getKey(), null));
                if (ApplicationSyncHelper.listOfObjects.contains(object.getName())) {
                    statements.add(statement(object, TableType.Main, KNYPreparedStatementBuilderType.KSPreparedStatementBuilderTypeDelete, record.getKey(), null));
                }
            }
        }
        // The list may be empty, and an empty transaction commits nothing.
        KSSyncDatabaseHelper.executePreparedStatementsAsTransaction(statements);
    }

    /**
     * Writes the server's records into the main table, leaving alone records with local changes not yet uploaded.
     */
    private static void download(KSSDKObjectService service, ObjectMetadata object, Stats stats, SyncProgressCallback progressCallback)
            throws OfflineObjectsException, JSONException {
        String fqn = object.getFullyQualifiedName();
        // Requests only changes after the object's stored sync time. The object name is
        // URL-encoded as UTF-8.
        JSONObject response = new JSONObject(request(service.getUrl() + service.getObjectServiceName() + "/download?object="
                + URLEncoder.encode(object.getName(), StandardCharsets.UTF_8) + "&since=" + KSSyncMetaInfo.getLastSyncTime(fqn), null));
        // A response without "records" writes no rows but still stores the new sync time.
        JSONArray records = response.optJSONArray("records");
        ArrayList<KNYPreparedStatement> statements = new ArrayList<>();
        int count = 0;
        for (int i = 0; records != null && i < records.length(); i++) {
            JSONObject record = records.getJSONObject(i);
            JSONObject data = record.getJSONObject("data");
            HashMap<String, Object> values = new HashMap<>();
            for (Iterator<String> keys = data.keys(); keys.hasNext(); ) {
                String key = keys.next();
                // Fields not declared as attributes are dropped, and JSON null is stored as SQL
                // null.
                if (object.getAttributes().containsKey(key)) {
                    values.put(key, data.isNull(key) ? null : data.get(key));
                }
            }
            HashMap<String, Object> where = primaryKeys(object, values);
            // Any history row for the record, deferred ones included, means local changes win. The
            // server copy is skipped and not counted.
            if (!select(object, TableType.History, where).isEmpty()) {
                continue;
            }
            // Delete then insert replaces the record; for a "deleted" record only the delete runs.
            statements.add(statement(object, TableType.Main, KNYPreparedStatementBuilderType.KSPreparedStatementBuilderTypeDelete, where, null));
            if (!record.optBoolean("deleted", false)) {
                for (ObjectAttribute binary : object.getBinaryAttributes().values()) {
                    // The blob id is the object name, the attribute and the key values ordered by
                    // key name. Example: object "svc.Order", attribute "photo" and key {id: 7}
                    // give "svc.Order.photo.[7]". A null attribute gives a null id.
                    values.put("konyBlobId_" + binary.getName(), data.isNull(binary.getName()) ? null
                            : fqn + "." + binary.getName() + "." + new java.util.TreeMap<>(where).values());
                }
                // The server's "version" goes into the hash-sum column, or null when absent.
                values.put("konysynchashsum", record.optString("version", null));
                statements.add(statement(object, TableType.Main, KNYPreparedStatementBuilderType.KSPreparedStatementBuilderTypeCreate, null, values));
            }
            // Deleted records count too, as one each.
            count++;
        }
        // Saved in the same transaction as the records, so a failed write does not move "since"
        // forward. A missing "synctime" stores 0.
        statements.add(KSSyncMetaInfo.setLastSyncTime(fqn, response.optInt("synctime", 0)));
        KSSyncDatabaseHelper.executePreparedStatementsAsTransaction(statements);
        stats.addDownloaded(object.getName(), count);
        progress(progressCallback, service.getObjectServiceName(), "download", count);
    }

    /**
     * Key names missing from the row map to null.
     */
    private static HashMap<String, Object> primaryKeys(ObjectMetadata object, Map<String, Object> row) {
        HashMap<String, Object> keys = new HashMap<>();
        for (String name : object.getPrimaryKey().getPrimaryKeyNamesList()) {
            keys.put(name, row.get(name));
        }
        return keys;
    }

    /**
     * Reads through the same builder path as writes, so the where map is ordered and bound the
     * same way.
     */
    private static List<HashMap<String, Object>> select(ObjectMetadata object, TableType table, Map<String, Object> where)
            throws OfflineObjectsException {
        return KSSyncDatabaseHelper.executeSelectPreparedStatement((KNYSelectPreparedStatement) statement(object, table,
                KNYPreparedStatementBuilderType.KSPreparedStatementBuilderTypeRead, where, null));
    }

    private static KNYPreparedStatement statement(ObjectMetadata object, TableType table, KNYPreparedStatementBuilderType type,
                                                  Map<String, Object> where, Map<String, Object> values) throws OfflineObjectsException {
        try {
            // Builder failures keep their domain and message under code 2000.
            return KNYPreparedStatementBuilderFactory.getPreparedStatementForTableName(CommonUtils.getSQLTableName(object.getFullyQualifiedName(), table), type)
                    .addWhereConditionMap(CommonUtils.convertToOrderedKeyValuePairs(where, object))
                    .addInsertValuesMap(CommonUtils.convertToOrderedKeyValuePairs(values, object)).build();
        } catch (KNYDatabaseException e) {
            throw new OfflineObjectsException(2000, e.getDomain(), e.getMessage(), e);
        }
    }

    private static void progress(SyncProgressCallback progressCallback, String serviceName, String phase, int count) {
        // With no progress callback, nothing is reported.
        if (progressCallback != null) {
            HashMap<String, Object> progress = new HashMap<>(4);
            progress.put("objectServiceName", serviceName);
            progress.put("phase", phase);
            progress.put("count", count);
            progressCallback.onProgress(progress);
        }
    }

    /**
     * Sends one request to the sync server and waits for its body (a GET when body is null).
     */
    static String request(String url, String body) throws OfflineObjectsException {
        // One-element arrays let the callback hand its results back. countDown before await's
        // return makes the callback's writes visible to this thread.
        final String[] response = new String[1];
        final NetworkException[] error = new NetworkException[1];
        final CountDownLatch done = new CountDownLatch(1);
        INetworkSyncCallback callback = new INetworkSyncCallback() {
            @Override
            public void onNetworkResponseReceived(String responseBody, NetworkException networkError) {
                response[0] = responseBody;
                error[0] = networkError;
                done.countDown();
            }
        };
        // A null body means GET, otherwise a POST; both send no extra headers.
        if (body == null) {
            SyncNetworkUtils.GET(url, new HashMap<String, String>(), null, callback, null);
        } else {
            SyncNetworkUtils.POST(url, new HashMap<String, String>(), null, body, callback, null);
        }
        try {
            // The wait has no timeout, so the executor thread and every queued task wait here
            // until the network layer calls back.
            done.await();
        } catch (InterruptedException e) {
            // Restores the interrupt flag before reporting the interruption as code 2460.
            Thread.currentThread().interrupt();
            throw new OfflineObjectsException(2460, "OfflineObjectsError", "Interrupted while waiting for the server", e);
        }
        if (error[0] != null) {
            SyncLogger.getSharedInstance().logError(TAG, "Request to " + url + " failed: " + error[0].getMessage());
            // The exception takes the network error's own code, not one of the 2xxx sync codes.
            throw new OfflineObjectsException(error[0].getErrorCode(), "OfflineObjectsError", error[0].getMessage(), error[0]);
        }
        return response[0];
    }
}
