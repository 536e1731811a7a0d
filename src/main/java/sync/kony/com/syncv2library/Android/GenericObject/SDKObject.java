/*
 * Links an object name to the object service that defines it, and sends that object's reads,
 * writes, sync, rollback, clearing and binary downloads to the code that does them. The
 * constructor finds the service once and keeps its metadata. The record methods copy the caller's
 * options, add that metadata, and hand a record to the matching ORM manager singleton. Upload
 * bookkeeping works on the object's Main, Original and History tables through statements built by
 * the static statement helper, and each batch runs as one transaction. Rollback and clearData both
 * empty the service's upload cache after their transaction runs.
 */
package sync.kony.com.syncv2library.Android.GenericObject;

import com.wellato.binarydatamanager.BinaryDataManager;
import com.wellato.binarydatamanager.OnlineBinaryCallbacks.IBinaryDownloadCallbacks;
import com.wellato.sdkcommons.Database.KNYPreparedStatement;
import com.wellato.sdkcommons.Database.KNYSelectPreparedStatement;
import com.wellato.sdkcommons.Database.QueryBuilder.KNYPreparedStatementBuilderFactory;
import com.wellato.sdkcommons.Database.QueryBuilder.KNYPreparedStatementBuilderType;
import com.wellato.sdkcommons.Exceptions.KNYDatabaseException;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import sync.kony.com.syncv2library.Android.ApplicationObjects.KSApplicationObject;
import sync.kony.com.syncv2library.Android.Constants.SDKObjectRecordAction;
import sync.kony.com.syncv2library.Android.Constants.TableType;
import sync.kony.com.syncv2library.Android.Database.KSSyncDatabaseHelper;
import sync.kony.com.syncv2library.Android.Engine.SyncSession;
import sync.kony.com.syncv2library.Android.Exceptions.OfflineObjectsException;
import sync.kony.com.syncv2library.Android.Interfaces.Handlers.ICompletionHandler;
import sync.kony.com.syncv2library.Android.ORMManager.KSCreateORMManager;
import sync.kony.com.syncv2library.Android.ORMManager.KSDeleteORMManager;
import sync.kony.com.syncv2library.Android.ORMManager.KSReadORMManager;
import sync.kony.com.syncv2library.Android.ORMManager.KSUpdateORMManager;
import sync.kony.com.syncv2library.Android.ObjectModel.ObjectMetadata;
import sync.kony.com.syncv2library.Android.Setup.SetupManager;
import sync.kony.com.syncv2library.Android.SyncMFInterface.SyncProgressCallback;
import sync.kony.com.syncv2library.Android.UploadCacheManager.UploadCacheManager;
import sync.kony.com.syncv2library.Android.Utils.CommonUtils;
import sync.kony.com.syncv2library.Android.Utils.MarkForUploadUtils;
import sync.kony.com.syncv2library.Android.Utils.SyncMFUtils;

/**
 * One object of a set-up object service and the operations on its tables.
 */
public class SDKObject {
    /**
     * Fixed at construction. It supplies the service name and URL, and it is the handle passed to
     * sync sessions.
     */
    private final KSSDKObjectService objectService;
    /**
     * This object's metadata within the service. Every table name, primary-key list and binary
     * attribute used below comes from it.
     */
    private final ObjectMetadata metadata;

    /**
     * @param serviceName the object service; when empty, the first set-up service holding the object
     * @param objectName  the object
     * The last two arguments are not used by offline objects.
     */
    public SDKObject(String serviceName, String objectName, String namespace, boolean offline) throws OfflineObjectsException {
        // When no service name is given, the services are tried in the key order of the set-up
        // services map. The first service whose metadata knows the object is used, so if two
        // services define the same object, that order decides between them.
        KSSDKObjectService service = null;
        if (CommonUtils.isNullOrEmptyString(serviceName)) {
            for (String name : SetupManager.getSharedInstance().getObjectServicesListContext().keySet()) {
                if (KSSDKObjectService.getInstanceByName(name).getObjectMetadata(objectName) != null) {
                    service = KSSDKObjectService.getInstanceByName(name);
                    break;
                }
            }
        } else {
            service = KSSDKObjectService.getInstanceByName(serviceName);
        }
        // Covers both cases: a blank name with no matching service, which leaves service null, and
        // a named service that lacks the object.
        if (service == null || service.getObjectMetadata(objectName) == null) {
            throw new OfflineObjectsException(2403, "OfflineObjectsError", "Object " + objectName + " is not found in the set up object services");
        }
        this.objectService = service;
        this.metadata = service.getObjectMetadata(objectName);
    }

    public final ObjectMetadata getMetadata() {
        return metadata;
    }

    public final String getName() {
        return metadata.getName();
    }

    public final String getObjectServiceName() {
        return objectService.getObjectServiceName();
    }

    /**
     * Copies the options so the caller's map is not altered, then adds this object's metadata
     * under "metadata". A null options map becomes a map holding only that entry, and any
     * "metadata" the caller supplied is overwritten.
     */
    private Map<String, Object> withMetadata(Map<String, Object> options) {
        Map<String, Object> copy = options == null ? new HashMap<String, Object>() : new HashMap<>(options);
        copy.put("metadata", metadata);
        return copy;
    }

    /**
     * Each ORM manager returns Object. The cast here sets the result type the manager must produce
     * for this operation; a result of another type fails with ClassCastException.
     */
    public final HashMap createRecordsInDatabase(SDKObjectRecord record, Map<String, Object> options) throws OfflineObjectsException {
        return (HashMap) KSCreateORMManager.getInstance().perform(record, withMetadata(options));
    }

    public final int updateRecordsInDatabase(SDKObjectRecord record, Map<String, Object> options) throws OfflineObjectsException {
        return (Integer) KSUpdateORMManager.getInstance().perform(record, withMetadata(options));
    }

    /**
     * The delete manager gets an empty record marked as a delete, so the rows removed are chosen
     * by the criteria in the options, not by the record's data.
     */
    public final Boolean deleteRecordsInDatabase(Map<String, Object> options) throws OfflineObjectsException {
        SDKObjectRecord record = new SDKObjectRecord(new HashMap<String, Object>(), this);
        record.setAction(SDKObjectRecordAction.delete);
        return (Boolean) KSDeleteORMManager.getInstance().perform(record, withMetadata(options));
    }

    public final List readRecordsFromDatabaseWithOptions(Map<String, Object> options) throws OfflineObjectsException {
        return (List) KSReadORMManager.getInstance().perform(new SDKObjectRecord(new HashMap<String, Object>(), this), withMetadata(options));
    }

    /**
     * @return the changes waiting for upload (deferred ones left out), in the order they were made
     */
    public final Object getPendingRecordsForUpload(Map<String, Object> options) throws OfflineObjectsException {
        // Deferred change types are filtered out, so held-back changes stay hidden until
        // markForUploadInDatabase releases them. Ordering by replay sequence number lists changes
        // in the order they were recorded.
        return KSSyncDatabaseHelper.executeSelectQuery("SELECT * FROM [" + CommonUtils.getSQLTableName(metadata.getFullyQualifiedName(), TableType.History)
                + "] WHERE konysyncchangetype NOT IN ('" + MarkForUploadUtils.getDeferredActionCodesAsString() + "') ORDER BY replaysequencenumber");
    }

    /**
     * Releases deferred changes for upload: those of the record named by "primaryKeys", or all.
     */
    public final boolean markForUploadInDatabase(Map<String, Object> options) throws OfflineObjectsException {
        // Without a "primaryKeys" entry, the where map holds only the change type, so every
        // deferred row of the History table is released.
        Map<String, Object> primaryKeys = options == null ? null : (Map<String, Object>) options.get("primaryKeys");
        SDKObjectRecordAction[] deferred = MarkForUploadUtils.getDeferredActions();
        SDKObjectRecordAction[] released = MarkForUploadUtils.getReleasedActions();
        // The deferred and released arrays are paired by index: a History row whose type is
        // deferred[i] is rewritten to released[i]. This means released needs at least as many
        // entries as deferred, in matching order. One update statement is built per deferred type.
        ArrayList<KNYPreparedStatement> statements = new ArrayList<>(deferred.length);
        for (int i = 0; i < deferred.length; i++) {
            // A new copy is made on each pass because the change-type condition is put into it.
            // Reusing one map would carry that condition into the next statement, or into the
            // caller's primaryKeys map.
            HashMap<String, Object> where = primaryKeys == null ? new HashMap<String, Object>() : new HashMap<>(primaryKeys);
            where.put("konysyncchangetype", deferred[i].getActionCode());
            HashMap<String, Object> set = new HashMap<>(2);
            set.put("konysyncchangetype", released[i].getActionCode());
            statements.add(statement(TableType.History, KNYPreparedStatementBuilderType.KSPreparedStatementBuilderTypeUpdate, where, set));
        }
        // All the updates commit together, so a failure leaves no deferred type half released.
        KSSyncDatabaseHelper.executePreparedStatementsAsTransaction(statements);
        return true;
    }

    /**
     * @return the primary keys of the records whose changes are held back from upload
     */
    public final List<HashMap<String, Object>> getDifferedRecordsFromDatabase() throws OfflineObjectsException {
        // Key columns are bracket-quoted and joined, so a key of a and b gives SELECT DISTINCT
        // [a], [b]. DISTINCT folds several deferred changes of one record into one row.
        return KSSyncDatabaseHelper.executeSelectQuery("SELECT DISTINCT [" + String.join("], [", metadata.getPrimaryKey().getPrimaryKeyNamesList())
                + "] FROM [" + CommonUtils.getSQLTableName(metadata.getFullyQualifiedName(), TableType.History)
                + "] WHERE konysyncchangetype IN ('" + MarkForUploadUtils.getDeferredActionCodesAsString() + "')");
    }

    /**
     * Undoes the offline changes of the object, or of the record named by "primaryKeys".
     */
    public final void rollback(Map<String, Object> options) throws OfflineObjectsException {
        // Only a Map under "primaryKeys" is used. A missing options map gives null, which is
        // passed on unchanged to the statement builder.
        Map<String, Object> primaryKeys = options == null ? null : (Map<String, Object>) options.get("primaryKeys");
        KSSyncDatabaseHelper.executePreparedStatementsAsTransaction(buildRollbackStatements(metadata, primaryKeys));
        // The upload cache is cleared for the whole service, not just this object, once the
        // restore transaction has run.
        UploadCacheManager.getSharedInstance().clear(getObjectServiceName());
    }

    public final void clearData(Map<String, Object> options) throws OfflineObjectsException {
        // Empties this object's Main, Original and History tables in one transaction. No
        // primary-key condition is given.
        KSSyncDatabaseHelper.executePreparedStatementsAsTransaction(buildClearDataStatements(metadata));
        UploadCacheManager.getSharedInstance().clear(getObjectServiceName());
    }

    public final void startSync(Map<String, Object> options, ICompletionHandler completionHandler, SyncProgressCallback progressCallback) {
        // The sync session gets a list holding only this object's metadata, so only this object is
        // synced within its service.
        SyncSession.start(objectService, Collections.singletonList(metadata), options, completionHandler, progressCallback);
    }

    public final boolean cancelSync() throws OfflineObjectsException {
        return SyncSession.cancel(getObjectServiceName());
    }

    /**
     * @return {"blobId", "status" ("notAvailable", "notDownloaded" or "downloaded"), "filePath"} of a binary column of a record
     */
    public final HashMap<String, Object> getBinaryStatus(Map<String, Object> options) throws OfflineObjectsException {
        // Example: a row whose blob id column is null gives notAvailable and a null filePath. An
        // id with no file in the blob folder gives notDownloaded. Once that file exists, the
        // result is downloaded with the absolute path.
        String blobId = getBlobId(options);
        File file = blobId == null ? null : blobFile(blobId);
        HashMap<String, Object> status = new HashMap<>(4);
        status.put("blobId", blobId);
        // file.exists() is reached only when blobId is non-null, and in that case file has been
        // built.
        status.put("status", blobId == null ? "notAvailable" : file.exists() ? "downloaded" : "notDownloaded");
        status.put("filePath", file != null && file.exists() ? file.getAbsolutePath() : null);
        return status;
    }

    /**
     * Downloads a binary column of a record ("columnName", "primaryKeys"; "chunkSize" in bytes) to a file.
     */
    public final void getBinary(Map<String, Object> options, IBinaryDownloadCallbacks callbacks) throws OfflineObjectsException {
        // Validation and the row lookup are shared with getBinaryStatus. A record with no blob id
        // is an error here, whereas there it is a status.
        String blobId = getBlobId(options);
        if (blobId == null) {
            throw new OfflineObjectsException(2560, "OfflineObjectsError", "The record has no binary data in column " + options.get("columnName"));
        }
        HashMap<String, Object> inputContext = new HashMap<>();
        inputContext.put("BlobID", blobId);
        inputContext.put("URL", objectService.getUrl());
        inputContext.put("ScopeName", getObjectServiceName());
        inputContext.put("TableName", getName());
        // Key values are turned into text with String.valueOf, so an Integer key 7 is sent as "7"
        // and a null value as "null".
        HashMap<String, String> primaryKeyTable = new HashMap<>();
        for (Map.Entry<String, Object> key : ((Map<String, Object>) options.get("primaryKeys")).entrySet()) {
            primaryKeyTable.put(key.getKey(), String.valueOf(key.getValue()));
        }
        inputContext.put("PrimaryKeyTable", primaryKeyTable);
        // The authorization entry is added only when a token exists.
        if (SyncMFUtils.getToken() != null) {
            inputContext.put("X-Voltmx-Authorization", SyncMFUtils.getToken());
        }
        // chunkSize is passed only when it is a Number. Any other value is dropped, and no
        // ChunkSize entry is sent.
        if (options.get("chunkSize") instanceof Number) {
            inputContext.put("ChunkSize", options.get("chunkSize"));
        }
        // The download target is the same path that getBinaryStatus checks, so a finished download
        // changes that status to downloaded.
        BinaryDataManager.getSharedInstance().download(inputContext, blobFile(blobId), callbacks);
    }

    private String getBlobId(Map<String, Object> options) throws OfflineObjectsException {
        Object column = options == null ? null : options.get("columnName");
        // Requires a columnName that is a key of the object's binary attributes and a primaryKeys
        // map; otherwise it fails with code 2304 before any database read.
        if (!metadata.getBinaryAttributes().containsKey(column) || !(options.get("primaryKeys") instanceof Map)) {
            throw new OfflineObjectsException(2304, "OfflineObjectsError", String.format("%s: %s",
                    "Supplied options are invalid, common causes are incorrect property name or value or data types",
                    "a binary columnName and primaryKeys are required"));
        }
        // Reads the Main table by the given primary keys; only the first matching row is used.
        List<HashMap<String, Object>> rows = KSSyncDatabaseHelper.executeSelectPreparedStatement((KNYSelectPreparedStatement) statement(
                TableType.Main, KNYPreparedStatementBuilderType.KSPreparedStatementBuilderTypeRead, (Map<String, Object>) options.get("primaryKeys"), null));
        if (rows.isEmpty()) {
            throw new OfflineObjectsException(2301, "OfflineObjectsError", "No record found in the database for given columns values or where condition");
        }
        // The blob id is kept in a companion column named konyBlobId_ followed by the column name,
        // for example konyBlobId_photo for column photo.
        return (String) rows.get(0).get("konyBlobId_" + column);
    }

    private static File blobFile(String blobId) {
        // Blob files are kept in a konysyncblobs folder under the app's private files directory.
        File folder = new File(KSApplicationObject.getInstance().getApplicationContext().getFilesDir(), "konysyncblobs");
        // Every character other than a letter, digit, dot, underscore or hyphen becomes an
        // underscore. For example, the id ab/c:d maps to the file name ab_c_d.
        return new File(folder, blobId.replaceAll("[^A-Za-z0-9._-]", "_"));
    }

    private KNYPreparedStatement statement(TableType table, KNYPreparedStatementBuilderType type, Map<String, Object> where,
                                           Map<String, Object> values) throws OfflineObjectsException {
        return statement(metadata, table, type, where, values);
    }

    /**
     * Resolves the table type to this object's SQL table name, then adds the where map and the
     * column values in the order convertToOrderedKeyValuePairs gives for the metadata. A builder
     * error is rethrown with code 2000, keeping its domain, message and cause.
     */
    static KNYPreparedStatement statement(ObjectMetadata metadata, TableType table, KNYPreparedStatementBuilderType type,
                                          Map<String, Object> where, Map<String, Object> values) throws OfflineObjectsException {
        try {
            return KNYPreparedStatementBuilderFactory.getPreparedStatementForTableName(
                    CommonUtils.getSQLTableName(metadata.getFullyQualifiedName(), table), type)
                    .addWhereConditionMap(CommonUtils.convertToOrderedKeyValuePairs(where, metadata))
                    .addUpdateColumnsMap(CommonUtils.convertToOrderedKeyValuePairs(values, metadata)).build();
        } catch (KNYDatabaseException e) {
            throw new OfflineObjectsException(2000, e.getDomain(), e.getMessage(), e);
        }
    }

    /**
     * Restores each record kept in _ORIGINAL (a record created offline is removed) and drops its history.
     */
    static ArrayList<KNYPreparedStatement> buildRollbackStatements(ObjectMetadata metadata, Map<String, Object> primaryKeys)
            throws OfflineObjectsException {
        ArrayList<KNYPreparedStatement> statements = new ArrayList<>();
        // Each snapshot row read from the Original table drives the statements below. The key
        // filter is whatever primaryKeys holds.
        List<HashMap<String, Object>> originals = KSSyncDatabaseHelper.executeSelectPreparedStatement((KNYSelectPreparedStatement) statement(
                metadata, TableType.Original, KNYPreparedStatementBuilderType.KSPreparedStatementBuilderTypeRead, primaryKeys, null));
        for (HashMap<String, Object> original : originals) {
            // Key values are copied in the metadata's key order into an ordered map, which all
            // three deletes below use as their where condition.
            LinkedHashMap<String, Object> keys = new LinkedHashMap<>();
            for (String name : metadata.getPrimaryKey().getPrimaryKeyNamesList()) {
                keys.put(name, original.get(name));
            }
            // The change type is removed so it is not written as a column of the restored Main
            // row. Its value is kept to decide whether the record existed before.
            Object changeType = original.remove("konysyncchangetype");
            // The current Main row is deleted before the snapshot is inserted again, so the
            // restored row does not clash with the live row's key.
            statements.add(statement(metadata, TableType.Main, KNYPreparedStatementBuilderType.KSPreparedStatementBuilderTypeDelete, keys, null));
            // A snapshot tagged with the create action code stands for a record created offline,
            // which had no earlier state, so only the delete is kept.
            if (!Integer.valueOf(SDKObjectRecordAction.create.getActionCode()).equals(changeType)) {
                statements.add(statement(metadata, TableType.Main, KNYPreparedStatementBuilderType.KSPreparedStatementBuilderTypeCreate, null, original));
            }
            // The History and Original rows for the key are removed as well, so no change for the
            // record is left waiting for upload.
            statements.add(statement(metadata, TableType.History, KNYPreparedStatementBuilderType.KSPreparedStatementBuilderTypeDelete, keys, null));
            statements.add(statement(metadata, TableType.Original, KNYPreparedStatementBuilderType.KSPreparedStatementBuilderTypeDelete, keys, null));
        }
        return statements;
    }

    static ArrayList<KNYPreparedStatement> buildClearDataStatements(ObjectMetadata metadata) throws OfflineObjectsException {
        ArrayList<KNYPreparedStatement> statements = new ArrayList<>(3);
        // The order is Main, Original, History, and each delete has no where map.
        for (TableType table : Arrays.asList(TableType.Main, TableType.Original, TableType.History)) {
            statements.add(statement(metadata, table, KNYPreparedStatementBuilderType.KSPreparedStatementBuilderTypeDelete, null, null));
        }
        return statements;
    }
}
