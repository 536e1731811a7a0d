/*
 * Adapts one SDKObject, held in the syncObject field and set once by the constructor, into a
 * callback-style API for object sync, record create, read, update and delete, rollback, clearing
 * data, upload marking and binary files. Most methods call syncObject synchronously inside a try
 * block. They then report the result or a caught exception through the SyncMFUtils success and
 * failure helpers, passing a message worded for the case where no callback was supplied. Runtime
 * exceptions from the store are mostly rewrapped as OfflineObjectsException with a numeric code
 * such as 2300. startSync and getBinary hand handlers to syncObject, and this class turns their
 * events into SyncCallback and BinaryDownloadCallback calls.
 */
package sync.kony.com.syncv2library.Android.SyncMFInterface;

import com.wellato.binarydatamanager.OnlineBinaryCallbacks.IBinaryDownloadCallbacks;
import com.wellato.binarydatamanager.exception.BinaryDataException;
import com.wellato.binarydatamanager.misc.Chunk;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import sync.kony.com.syncv2library.Android.Constants.SDKObjectRecordAction;
import sync.kony.com.syncv2library.Android.Constants.StatsOptionsConstants;
import sync.kony.com.syncv2library.Android.Exceptions.OfflineObjectsException;
import sync.kony.com.syncv2library.Android.GenericObject.SDKObject;
import sync.kony.com.syncv2library.Android.GenericObject.SDKObjectRecord;
import sync.kony.com.syncv2library.Android.Interfaces.Handlers.ICompletionHandler;
import sync.kony.com.syncv2library.Android.Logger.SyncLogger;
import sync.kony.com.syncv2library.Android.Stats.Stats;
import sync.kony.com.syncv2library.Android.Utils.CommonUtils;
import sync.kony.com.syncv2library.Android.Utils.OptionsHelper;
import sync.kony.com.syncv2library.Android.Utils.SyncMFUtils;

/**
 * This class is to define generic object operations for client sync layer
 */
public class SDKObjectSync {

    /**
     * Tag for log
     */
    private final String TAG = "SDKObjectSync";

    /**
     * Internal SDKObject handle
     */
    private SDKObject syncObject;

    /**
     * Creates the offline object with the given name.
     *
     * @param name     Name of object
     * @param syncName sync Name
     * @throws OfflineObjectsException if the name is null or empty or the object cannot be created
     */
    public SDKObjectSync(String name, String syncName) throws OfflineObjectsException {
        // Only the object name is checked here. A null or empty syncName passes through unchanged,
        // which is why the one-argument constructor can pass an empty syncName.
        if (!CommonUtils.isNullOrEmptyString(name)) {
            try {
                // The SDKObject constructor takes syncName first and name second, the reverse of
                // this constructor's parameters. The last two arguments are the same fixed values
                // for every instance built here.
                this.syncObject = new SDKObject(syncName, name, "", true);
                SyncLogger.getSharedInstance().logDebug("SDKObjectSync", "Object Created : " + name);
            } catch (OfflineObjectsException exception) {
                SyncLogger.getSharedInstance().logError(TAG, "SDKObject creation failed - " + exception.getMessage());
                throw exception;
            }
        } else {
            SyncLogger.getSharedInstance().logError("SDKObjectSync", "Cannot create Offline Object with name as null or empty string");
            // Code 2400 is thrown before any SDKObject is built, so a constructed instance always
            // holds a syncObject, which every other method dereferences without a check.
            throw new OfflineObjectsException(2400,
                    "OfflineObjectsError", "Cannot create Offline Object with name as null or empty string");
        }

    }


    /**
     * @param name Name of object
     * @throws OfflineObjectsException if the object cannot be created
     */

    public SDKObjectSync(String name) throws OfflineObjectsException {
        // Delegates with an empty syncName; all name checking happens in the two-argument
        // constructor.
        this(name, "");
    }


    /**
     * API to get pending records for upload. These are records which are created or modified offline
     *
     * @param options  Map containing necessary options
     * @param callback Callback receiving a map with the pending sync records, or the status on failure
     */
    public void getPendingRecordsForUpload(Map<String, Object> options, SyncCallback callback) {
        // One map serves both outcomes: on success it carries the key pendingSyncRecords, on
        // failure the key status holding the exception's localized message rather than the
        // exception object.
        HashMap<String, Object> resultantMap = new HashMap<>();
        try {
            // Only OfflineObjectsException is caught below, so a RuntimeException from this call
            // is not turned into a failure callback and propagates to whoever called this method.
            Object pendingRecords = syncObject.getPendingRecordsForUpload(options);
            resultantMap.put("pendingSyncRecords", pendingRecords);
        } catch (OfflineObjectsException offlineObjectsException) {
            resultantMap.put("status", offlineObjectsException.getLocalizedMessage());
            SyncMFUtils.invokeFailureCallBack(callback, resultantMap, TAG, "Callbacks are not provided. Fetching of Pending Sync Records Failed : " + offlineObjectsException.getMessage());
            // The early return stops the success callback from also firing after a failure.
            return;
        }
        SyncMFUtils.invokeSuccessCallBack(callback, resultantMap, TAG, "Callbacks are not provided. The Pending Sync Records are fetched successfully.");
    }


    /**
     * This method has been written for the starting Sync Session explicitly by the client
     *
     * @param option           Map containing the required information
     * @param syncCallback     Handler to be called on completion
     * @param progressCallback Handler to be notified of sync progress
     */
    public void startSync(Map<String, Object> option, final SyncCallback syncCallback, SyncProgressCallback progressCallback) {
        SyncLogger.getSharedInstance().logTrace(TAG, "Object Start Sync Called.");
        final Map<String, Object> newOptionsMap;
        // A null option map is replaced by an empty one so syncObject.startSync always gets a
        // non-null map. The completion handler below still reads the caller's option argument, not
        // this replacement, when deciding about stats.
        if (option == null)
            newOptionsMap = new HashMap<>(8);
        else
            newOptionsMap = option;
        // The outcome arrives later through this handler instead of being returned.
        // progressCallback is passed straight through, so this class never sees progress events.
        syncObject.startSync(newOptionsMap, new ICompletionHandler() {

            @Override
            public void completion(Object resultantObject, OfflineObjectsException error) {
                if (error == null) {
                    // The check is against HashMap specifically, so a result held in any other Map
                    // implementation takes the error branch that reports code 2460.
                    if (resultantObject instanceof HashMap<?, ?>) {
                        HashMap<String, Object> resultantMap = (HashMap<String, Object>) resultantObject;
                        // With no callback the outcome is only logged and then dropped. The map
                        // must still contain a status entry here, because toString is called on
                        // it.
                        if (syncCallback == null) {
                            SyncLogger.getSharedInstance().logInfo(TAG, "Callbacks are not provided. Status of object sync operation: " + resultantMap.get("status").toString());
                            return;
                        }
                        // Status is parsed from its string form, so an Integer 0 and the string
                        // "0" both count as success. Only status 0 reshapes the stats; for any
                        // other status the map reaches onSuccess unchanged, still holding the raw
                        // Stats object under syncStats.
                        if (Integer.parseInt(resultantMap.get("status").toString()) == 0) {
                            SyncLogger.getSharedInstance().logInfo(TAG, "Completed Object Sync Session, invoking success callback");
                            // On status 0 the map must hold a Stats object under syncStats,
                            // because it is cast and dereferenced here before the next line
                            // removes it.
                            SyncLogger.getSharedInstance().logDebug(TAG, ((Stats) resultantMap.get("syncStats")).getSyncStats().toString());
                            // The raw Stats is always removed, so the callback sees syncStats only
                            // when the options ask for it, and then as a map rather than the Stats
                            // instance. For example, status 0 with no getSyncStats option yields a
                            // result map with no syncStats key.
                            Stats stats = (Stats) resultantMap.remove("syncStats");
                            if (OptionsHelper.shouldSendSyncStatsInResponse(option)) {
                                // The boolean passed to toMap is true only when the getSyncStats
                                // option's string value maps to StatsOptionsConstants.TRUE; any
                                // other mapping gives the false form of the stats map.
                                resultantMap.put("syncStats", stats.toMap(OptionsHelper.sendSyncStatsInResponse(option.get("getSyncStats").toString()) == StatsOptionsConstants.TRUE));
                            }

                        }
                        // Reached for every HashMap result when a callback exists, whatever the
                        // status. A nonzero status is therefore reported through onSuccess, not
                        // onFailure, and the callback must read status itself.
                        syncCallback.onSuccess(resultantMap);

                    } else {
                        SyncLogger.getSharedInstance().logError(TAG + " : startSync", "Resultant object of object sync is not a instance of Map.");
                        HashMap<String, Object> resultantMap = new HashMap<>(2);
                        // No error was reported, yet the result could not be read, so a new
                        // exception with code 2460 is built. It is placed under the errors key of
                        // a fresh map instead of being passed directly, so this failure payload is
                        // a map.
                        OfflineObjectsException offlineObjectsException = new OfflineObjectsException(2460, "OfflineObjectsError", String.format("%s: %s", "An error has occurred in the sync layer", "Resultant object of object sync is not a instance of Map."));
                        offlineObjectsException.setUserInfo(CommonUtils.getUserInfo(syncObject, offlineObjectsException));
                        resultantMap.put("errors", offlineObjectsException);
                        SyncMFUtils.invokeFailureCallBack(syncCallback, resultantMap, TAG, "Callbacks are not provided. Status of object sync operation: Resultant object of object sync is not a instance of Map.");
                    }
                } else {
                    SyncLogger.getSharedInstance().logError(TAG, "Object Sync Failed with error: " + error.getMessage() + ". Invoking failure callback");
                    // This text is used only in the message handed to the failure helper for the
                    // no-callback case; the callback itself receives the exception.
                    String status = "Callbacks are not provided. Status of object sync operation: " + error.getMessage();

                    // Even on error the handler may receive a partial result map. When it carries
                    // syncErrors, they are attached to the exception so the callback gets
                    // per-record failures through the exception object.
                    if (resultantObject instanceof HashMap<?, ?>) {
                        HashMap<String, Object> resultantMap = (HashMap<String, Object>) resultantObject;
                        if (resultantMap.containsKey("syncErrors")) {
                            HashMap syncErrors = (HashMap) resultantMap.get("syncErrors");
                            error.setSyncErrors(syncErrors);
                        }
                    }

                    // Unlike the 2460 branch, here the failure payload is the exception itself,
                    // with user info about this object added just before it is handed on.
                    error.setUserInfo(CommonUtils.getUserInfo(syncObject, error));
                    SyncMFUtils.invokeFailureCallBack(syncCallback, error, TAG, status);
                }
            }

        }, progressCallback);
    }


    /**
     * API to cancel current sync session
     *
     * @param callback Callback to be called on completion
     */

    public void cancelSync(SyncCallback callback) {
        SyncLogger.getSharedInstance().logTrace(TAG, "Object Cancel Sync Called.");
        try {
            // The boolean decides the route: true goes to the success helper, false to the failure
            // helper. Both receive a map with that boolean under status; for example a false
            // result gives the failure callback {status=false}.
            boolean cancelSync = syncObject.cancelSync();
            HashMap<String, Object> status = new HashMap<>();
            status.put("status", cancelSync);
            if (cancelSync) {
                SyncLogger.getSharedInstance().logInfo(TAG, "Object Cancellation successful");
                SyncMFUtils.invokeSuccessCallBack(callback, status, TAG, "Object Cancellation successful");
            } else {
                SyncLogger.getSharedInstance().logError(TAG, "Object Cancellation failed");
                SyncMFUtils.invokeFailureCallBack(callback, status, TAG, "Object Cancellation failed");
            }
        } catch (OfflineObjectsException cancelException) {
            SyncLogger.getSharedInstance().logError(TAG, "Object Cancellation failed with exception : " + cancelException);
            // On an exception the exception itself is passed, not a status map, so a cancel
            // failure can reach the callback as either a map or an exception.
            SyncMFUtils.invokeFailureCallBack(callback, cancelException, TAG, "Object Cancellation failed");
        }
    }


    /**
     * Creates a record in the object store.
     *
     * @param parameters Property values of the record to be created, primary keys can also be part of this
     * @param options    Options to be used for create operation
     * @param callback   Callback receiving the result map of the create operation
     */
    public void create(HashMap<String, Object> parameters, Map<String, Object> options, SyncCallback callback) {
        SyncLogger.getSharedInstance().logTrace(TAG, "Create record operation Called.");
        HashMap status;
        try {
            // The raw parameters are wrapped in a record tied to this object and marked as a
            // create before being written. Building the record can itself throw, and the catches
            // below treat that the same as a store failure.
            SDKObjectRecord record = new SDKObjectRecord(parameters, syncObject);
            record.setAction(SDKObjectRecordAction.create);
            // The returned HashMap becomes the success payload, and the success message reports
            // its size() as the number of records created.
            status = syncObject.createRecordsInDatabase(record, options);
            SyncLogger.getSharedInstance().logDebug(TAG + ":create", "Completed create record operation.");
        } catch (OfflineObjectsException e) {
            // User info about this object is attached before the exception is handed on, so every
            // create failure carries it.
            e.setUserInfo(CommonUtils.getUserInfo(syncObject, e));
            String errorMsg = "Record Creation failed with error " + e.getMessage();
            SyncLogger.getSharedInstance().logError(TAG + ":create", errorMsg);
            SyncMFUtils.invokeFailureCallBack(callback, e, TAG, "Callbacks are not provided." + errorMsg);
            return;
        } catch (RuntimeException runtimeException) {
            String message = String.format("%s: %s", "An error occurred in the ORM operation", runtimeException.getMessage());
            OfflineObjectsException e = new OfflineObjectsException(2300, "OfflineObjectsError", message, runtimeException);
            e.setUserInfo(CommonUtils.getUserInfo(syncObject, e));
            String errorMsg = "Record Creation failed with error " + runtimeException.getMessage();
            SyncLogger.getSharedInstance().logError(TAG + ":create", errorMsg);
            SyncMFUtils.invokeFailureCallBack(callback, e, TAG, "Callbacks are not provided." + errorMsg);
            return;
        }
        // Reached only when neither catch ran, since both return early.
        SyncMFUtils.invokeSuccessCallBack(callback, status, TAG, "Callbacks are not provided. Number of records created: " + status.size());
    }


    /**
     * Update operation on the record from the object cache that matches the primary key.
     *
     * @param parameters Record values including the primary keys of the record to be updated
     * @param options    Options to updateByPK record
     * @param callback   Callback receiving the number of records updated
     */
    public void updateByPK(HashMap<String, Object> parameters, Map<String, Object> options, SyncCallback callback) {
        SyncLogger.getSharedInstance().logTrace(TAG + ":updateByPK", "Update record operation Called.");
        int status;
        SDKObjectRecord record;
        try {
            // The same parameters map supplies both the new values and the primary keys. The
            // update action on the record together with the isUpdateByPK flag below selects a
            // key-based update.
            record = new SDKObjectRecord(parameters, syncObject);
            record.setAction(SDKObjectRecordAction.update);
            // Options are copied into a fresh map so adding the flag never changes the caller's
            // map. A null options argument just yields a map holding only the flag.
            Map<String, Object> newOptionsMap = new HashMap<>(4);
            if (options != null) {
                newOptionsMap.putAll(options);
            }
            // The put comes after putAll, so this flag always wins: a caller passing isUpdateByPK
            // false still gets a primary-key update from this method.
            newOptionsMap.put("isUpdateByPK", true);
            // The store returns the number of updated records as an int, which becomes the success
            // payload and appears in the message.
            status = syncObject.updateRecordsInDatabase(record, newOptionsMap);
            SyncLogger.getSharedInstance().logDebug(TAG + ":updateByPK", "Completed Update record operation");
        } catch (OfflineObjectsException e) {
            e.setUserInfo(CommonUtils.getUserInfo(syncObject, e));
            String errorMsg = "Record Updation failed with error " + e.getMessage();
            SyncLogger.getSharedInstance().logError(TAG + ":updateByPK", errorMsg);
            SyncMFUtils.invokeFailureCallBack(callback, e, TAG, "Callbacks are not provided." + errorMsg);
            return;
        } catch (RuntimeException runtimeException) {
            String message = String.format("%s: %s", "An error occurred in the ORM operation", runtimeException.getMessage());
            // Same 2300 wrapping as create, with the runtime exception kept as the cause and user
            // info attached.
            OfflineObjectsException e = new OfflineObjectsException(2300, "OfflineObjectsError", message, runtimeException);
            e.setUserInfo(CommonUtils.getUserInfo(syncObject, e));
            String errorMsg = "Record Updation failed with error " + runtimeException.getMessage();
            SyncLogger.getSharedInstance().logError(TAG + ":updateByPK", errorMsg);
            SyncMFUtils.invokeFailureCallBack(callback, e, TAG, "Callbacks are not provided." + errorMsg);
            return;
        }
        SyncMFUtils.invokeSuccessCallBack(callback, status, TAG, "Callbacks are not provided. Number of records updated: " + status);
    }


    /**
     * Update operation on the records from the object cache that match the given criteria.
     *
     * @param parameters Record values and criteria for the update
     * @param options    Options to be used for update operation
     * @param callback   Callback receiving the number of records updated
     */
    public void update(HashMap<String, Object> parameters, Map<String, Object> options, SyncCallback callback) {
        SyncLogger.getSharedInstance().logTrace(TAG + ":update", "Update record operation Called.");
        int status;
        SDKObjectRecord record;
        try {
            // The record is built exactly as in updateByPK; only the isUpdateByPK value differs,
            // so both methods share one store call.
            record = new SDKObjectRecord(parameters, syncObject);
            record.setAction(SDKObjectRecordAction.update);
            Map<String, Object> newOptionsMap = new HashMap<>(4);
            if (options != null) {
                newOptionsMap.putAll(options);
            }
            // Forced to false after the caller's options are copied, so any isUpdateByPK the
            // caller supplied is overridden and the store is never told this is a key-based
            // update.
            newOptionsMap.put("isUpdateByPK", false);
            status = syncObject.updateRecordsInDatabase(record, newOptionsMap);
            SyncLogger.getSharedInstance().logDebug(TAG + ":update", "Completed Update record operation");
        } catch (OfflineObjectsException e) {
            e.setUserInfo(CommonUtils.getUserInfo(syncObject, e));
            String errorMsg = "Record Updation failed with error " + e.getMessage();
            SyncLogger.getSharedInstance().logError(TAG + ":update", errorMsg);
            SyncMFUtils.invokeFailureCallBack(callback, e, TAG, "Callbacks are not provided." + errorMsg);
            return;
        } catch (RuntimeException runtimeException) {
            String message = String.format("%s: %s", "An error occurred in the ORM operation", runtimeException.getMessage());
            OfflineObjectsException e = new OfflineObjectsException(2300, "OfflineObjectsError", message, runtimeException);
            e.setUserInfo(CommonUtils.getUserInfo(syncObject, e));
            String errorMsg = "Record Updation failed with error " + runtimeException.getMessage();
            SyncLogger.getSharedInstance().logError(TAG + ":update", errorMsg);
            SyncMFUtils.invokeFailureCallBack(callback, e, TAG, "Callbacks are not provided." + errorMsg);
            return;
        }
        SyncMFUtils.invokeSuccessCallBack(callback, status, TAG, "Callbacks are not provided. Number of records updated: " + status);
    }


    /**
     * Delete operation on the record from the object cache that matches the primary key.
     *
     * @param parameters Options for deletion, including the primary keys of the record
     * @param callback   Callback receiving the status of the delete operation
     */
    public void deleteByPK(Map<String, Object> parameters, SyncCallback callback) {
        SyncLogger.getSharedInstance().logTrace(TAG + ":deleteByPK", "delete record operation Called.");
        Boolean status;
        boolean statusValue;
        try {
            // Parameters are copied so the caller's map is left untouched; null parameters give a
            // map holding only the flag.
            Map<String, Object> newOptionsMap = new HashMap<>(4);
            if (parameters != null) {
                newOptionsMap.putAll(parameters);
            }
            // Set after the copy, so isDeleteByPK is true even if the caller passed false.
            newOptionsMap.put("isDeleteByPK", true);
            status = syncObject.deleteRecordsInDatabase(newOptionsMap);
            // Unboxing the Boolean here means a null result from the store throws
            // NullPointerException, which the RuntimeException catch reports as a 2300 failure
            // instead of a success.
            statusValue = status;
            SyncLogger.getSharedInstance().logInfo(TAG + ":deleteByPK", "Completed Delete record operation");
        } catch (OfflineObjectsException e) {
            e.setUserInfo(CommonUtils.getUserInfo(syncObject, e));
            String errorMsg = "Record Deletion failed with error " + e.getMessage();
            SyncLogger.getSharedInstance().logError(TAG + ":deleteByPK", errorMsg);
            SyncMFUtils.invokeFailureCallBack(callback, e, TAG, "Callbacks are not provided." + errorMsg);
            return;
        } catch (RuntimeException runtimeException) {
            String message = String.format("%s: %s", "An error occurred in the ORM operation", runtimeException.getMessage());
            OfflineObjectsException e = new OfflineObjectsException(2300, "OfflineObjectsError", message, runtimeException);
            e.setUserInfo(CommonUtils.getUserInfo(syncObject, e));
            String errorMsg = "Record Deletion failed with error " + runtimeException.getMessage();
            SyncLogger.getSharedInstance().logError(TAG + ":deleteByPK", errorMsg);
            SyncMFUtils.invokeFailureCallBack(callback, e, TAG, "Callbacks are not provided." + errorMsg);
            return;
        }
        // The boxed status is the callback payload; statusValue is used only to build the message.
        SyncMFUtils.invokeSuccessCallBack(callback, status, TAG, "Callbacks are not provided. Status of Delete operation: " + statusValue);
    }

    /**
     * Delete operation on the records from the object cache that match the given criteria.
     *
     * @param parameters Options and criteria for the delete operation
     * @param callback   Callback receiving the status of the delete operation
     */
    public void delete(Map<String, Object> parameters, SyncCallback callback) {
        SyncLogger.getSharedInstance().logTrace(TAG + ":delete", "delete record operation Called.");
        Boolean status;
        boolean statusValue;
        try {
            Map<String, Object> newOptionsMap = new HashMap<>(4);
            if (parameters != null) {
                newOptionsMap.putAll(parameters);
            }
            // Forced to false after the copy, overriding any caller value, so this path is never a
            // primary-key delete.
            newOptionsMap.put("isDeleteByPK", false);
            status = syncObject.deleteRecordsInDatabase(newOptionsMap);
            // Same unboxing rule as deleteByPK: a null status from the store ends in a 2300
            // failure.
            statusValue = status;
            SyncLogger.getSharedInstance().logDebug(TAG + ":delete", "Completed Delete record operation");
        } catch (OfflineObjectsException e) {
            e.setUserInfo(CommonUtils.getUserInfo(syncObject, e));
            String errorMsg = "Record Deletion failed with error " + e.getMessage();
            SyncLogger.getSharedInstance().logError(TAG + ":delete", errorMsg);
            SyncMFUtils.invokeFailureCallBack(callback, e, TAG, "Callbacks are not provided." + errorMsg);
            return;
        } catch (RuntimeException runtimeException) {
            String message = String.format("%s: %s", "An error occurred in the ORM operation", runtimeException.getMessage());
            OfflineObjectsException e = new OfflineObjectsException(2300, "OfflineObjectsError", message, runtimeException);
            e.setUserInfo(CommonUtils.getUserInfo(syncObject, e));
            String errorMsg = "Record Deletion failed with error " + runtimeException.getMessage();
            SyncLogger.getSharedInstance().logError(TAG + ":delete", errorMsg);
            SyncMFUtils.invokeFailureCallBack(callback, e, TAG, "Callbacks are not provided." + errorMsg);
            return;
        }
        SyncMFUtils.invokeSuccessCallBack(callback, status, TAG, "Callbacks are not provided. Status of Delete operation: " + statusValue);
    }

    /**
     * fetches the data from object cache which matches the given search criterion
     *
     * @param parameters Options and criteria for the read operation
     * @param callback   Callback receiving the list of matching records
     */
    public void get(Map<String, Object> parameters, SyncCallback callback) {
        SyncLogger.getSharedInstance().logTrace(TAG + ":get", "Get records operation Called.");
        List status;
        try {
            // Unlike update and delete, the parameters are passed as given, without copying or
            // adding a flag, so a null map goes straight to the store.
            status = syncObject.readRecordsFromDatabaseWithOptions(parameters);
            SyncLogger.getSharedInstance().logDebug(TAG + ":get", "Completed Get records operation");
        } catch (OfflineObjectsException e) {
            e.setUserInfo(CommonUtils.getUserInfo(syncObject, e));
            String errorMsg = "Records fetch failed with error " + e.getMessage();
            SyncLogger.getSharedInstance().logError(TAG + ":get", errorMsg);
            SyncMFUtils.invokeFailureCallBack(callback, e, TAG, "Callbacks are not provided." + errorMsg);
            return;
        } catch (RuntimeException runtimeException) {
            String message = String.format("%s: %s", "An error occurred in the ORM operation", runtimeException.getMessage());
            OfflineObjectsException e = new OfflineObjectsException(2300, "OfflineObjectsError", message, runtimeException);
            e.setUserInfo(CommonUtils.getUserInfo(syncObject, e));
            String errorMsg = "Records fetch failed with error " + runtimeException.getMessage();
            SyncLogger.getSharedInstance().logError(TAG + ":get", errorMsg);
            SyncMFUtils.invokeFailureCallBack(callback, e, TAG, "Callbacks are not provided." + errorMsg);
            return;
        }
        // The list itself is the success payload, and its size() is reported in the message as the
        // number of records read.
        SyncMFUtils.invokeSuccessCallBack(callback, status, TAG, "Callbacks are not provided. Number of records read: " + status.size());
    }


    /**
     * API to roll back the offline changes of the object.
     *
     * @param options  The options for performing the rollback.
     * @param callback The callback on completion of rollback data operation.
     */
    public void rollback(Map<String, Object> options, SyncCallback callback) {
        // Every log line and message in this method names the object through syncObject.getName().
        SyncLogger.getSharedInstance().logTrace(TAG, "Rollback on Object : " + syncObject.getName() + " Start.");
        try {
            // Any value rollback returns is not used; success means only that no exception was
            // thrown.
            syncObject.rollback(options);
            SyncLogger.getSharedInstance().logInfo(TAG, "Rollback on Object : " + syncObject.getName() + " is successful.");
        } catch (OfflineObjectsException exception) {
            SyncLogger.getSharedInstance().logError(TAG, "Rollback on Object : " + syncObject.getName() + " failed with error: " + exception.getMessage());
            // Unlike the record operations, no user info is attached to the exception before it is
            // handed on.
            SyncMFUtils.invokeFailureCallBack(callback, exception, TAG, "Callbacks are not provided. Status of rollback on Object : " + syncObject.getName() + " is: false");
            return;
        } catch (RuntimeException runtimeException) {
            SyncLogger.getSharedInstance().logError(TAG, "Rollback on Object : " + syncObject.getName() + " failed with error: " + runtimeException.getMessage());
            String message = String.format("%s: %s", "An error occurred while trying to perform rollback", runtimeException.getMessage());
            // Runtime failures here use code 2471 rather than the 2300 used for record operations,
            // with the runtime exception kept as the cause.
            SyncMFUtils.invokeFailureCallBack(callback, new OfflineObjectsException(2471, "OfflineObjectsError", message, runtimeException), TAG, "Callbacks are not provided. Status of rollback on Object : " + syncObject.getName() + " is: false");
            return;
        }
        // The success payload is the constant true.
        SyncMFUtils.invokeSuccessCallBack(callback, true, TAG, "Callbacks are not provided. Status of rollback on Object : " + syncObject.getName() + " is: true");
    }

    /**
     * API to clear offline data of the object.
     *
     * @param options  Map containing the required information
     * @param callback Handler to be called on completion
     */
    public void clearData(Map<String, Object> options, SyncCallback callback) {
        SyncLogger.getSharedInstance().logTrace(TAG, "clear data on syncObject : " + syncObject.getName() + " Start.");
        try {
            // clearData calls the callback directly instead of going through SyncMFUtils, so each
            // branch checks for a null callback itself and otherwise only calls
            // CommonUtils.printMissingCallbackMsg.
            syncObject.clearData(options);
            if (callback != null) {
                SyncLogger.getSharedInstance().logInfo(TAG, "ClearData of syncObject " + syncObject.getName() + " is successful.");
                callback.onSuccess(true);
            } else {
                CommonUtils.printMissingCallbackMsg(TAG, "Callback is not provided. Status of clearData on Object " + syncObject.getName() + " is: true");
            }
        } catch (OfflineObjectsException exception) {
            SyncLogger.getSharedInstance().logError(TAG, "ClearData of Object " + syncObject.getName() + " failed with error: " + exception.getMessage());
            if (callback != null) {
                callback.onFailure(exception);
            } else {
                CommonUtils.printMissingCallbackMsg(TAG, "Callback is not provided. Status of clearData on Object " + syncObject.getName() + " is: false");
            }
        } catch (RuntimeException runtimeException) {
            SyncLogger.getSharedInstance().logError(TAG, "ClearData of syncObject " + syncObject.getName() + " failed with error " + runtimeException.getMessage());
            if (callback != null) {
                String message = String.format("%s: %s", "An error occurred while trying to clear offline data on object", runtimeException.getMessage());
                // Runtime failures here use code 2485, and the wrapping exception is built only
                // when a callback exists to receive it.
                callback.onFailure(new OfflineObjectsException(2485, "OfflineObjectsError", message, runtimeException));
            } else {
                CommonUtils.printMissingCallbackMsg(TAG, "Callback is not provided. Status of clearData on syncObject " + syncObject.getName() + " is: false");
            }
        }
    }


    /**
     * API to mark record to include for upload
     *
     * @param parameters The parameters for mark for upload.
     * @param callback   Handler to be called on completion
     */
    public void markForUpload(Map<String, Object> parameters, SyncCallback callback) {
        SyncLogger.getSharedInstance().logTrace(TAG + ":markForUpload", "mark for upload operation Called.");
        boolean status;
        try {
            // Parameters are passed as given, and the plain boolean result becomes the success
            // payload.
            status = syncObject.markForUploadInDatabase(parameters);
            SyncLogger.getSharedInstance().logInfo(TAG + ":markForUpload", "Completed mark for upload operation");
        } catch (OfflineObjectsException e) {
            // As in rollback, no user info is attached to the exception on this path.
            String errorMsg = "Record mark For Upload failed with error " + e.getMessage();
            SyncLogger.getSharedInstance().logError(TAG + ":markForUpload", errorMsg);
            SyncMFUtils.invokeFailureCallBack(callback, e, TAG, "Callbacks are not provided. " + errorMsg);
            return;
        } catch (RuntimeException runtimeException) {
            String errorMsg = "Record mark For Upload failed with error " + runtimeException.getMessage();
            SyncLogger.getSharedInstance().logError(TAG + ":markForUpload", errorMsg);
            String message = String.format("%s: %s", "An error occurred in the ORM operation", runtimeException.getMessage());
            // Runtime failures use code 2300, the same as the record operations.
            SyncMFUtils.invokeFailureCallBack(callback, new OfflineObjectsException(2300, "OfflineObjectsError", message, runtimeException), TAG, "Callbacks are not provided. " + errorMsg);
            return;
        }
        SyncMFUtils.invokeSuccessCallBack(callback, status, TAG, "Callbacks are not provided. Status of markForUpload operation: " + status);

    }

    /**
     * API to fetch the list of primary keys from differed records
     *
     * @param callback Handler to be called on completion
     */
    public void getUploadDeferredRecordKeys(SyncCallback callback) {
        SyncLogger.getSharedInstance().logTrace(TAG + ":markForUpload", "mark for upload operation Called.");
        List<HashMap<String, Object>> status;
        try {
            // Each list entry is a map; the whole list is the success payload.
            status = syncObject.getDifferedRecordsFromDatabase();
            SyncLogger.getSharedInstance().logInfo(TAG + ":getDifferedKeys", "differed primary keys fetched operation");
        } catch (OfflineObjectsException e) {
            String errorMsg = "fetching differed primary keys failed with error " + e.getMessage();
            SyncLogger.getSharedInstance().logError(TAG + ":getDifferedKeys", errorMsg);
            SyncMFUtils.invokeFailureCallBack(callback, e, TAG, "Callbacks are not provided. " + errorMsg);
            return;
        } catch (RuntimeException runtimeException) {
            String errorMsg = "fetching differed primary keys failed with error " + runtimeException.getMessage();
            SyncLogger.getSharedInstance().logError(TAG + ":getDifferedKeys", errorMsg);
            String message = String.format("%s: %s", "An error occurred in the ORM operation", runtimeException.getMessage());
            SyncMFUtils.invokeFailureCallBack(callback, new OfflineObjectsException(2300, "OfflineObjectsError", message, runtimeException), TAG, "Callbacks are not provided. " + errorMsg);
            return;
        }
        // The message always reports true, because this line runs only when the fetch did not
        // throw.
        SyncMFUtils.invokeSuccessCallBack(callback, status, TAG, "Callbacks are not provided. Status of differed primary keys fetcing operation: " + true);

    }


    /**
     * This API provides the status and other details about a binary file
     *
     * @param options  The options for binary status
     * @param callback The callback receiving the binary status
     */
    public void getBinaryStatus(Map<String, Object> options, SyncCallback callback) {
        // options may be null. columnName is read only for the log text, with "null" shown when
        // options is absent, and this text is reused in the failure message.
        String startMsg = String.format("getBinaryStatus  on: %s for columnName: %s", syncObject.getName(),
                options != null ? String.valueOf(options.get("columnName")) : "null");
        SyncLogger.getSharedInstance().logTrace(TAG, startMsg + ": Start");
        HashMap<String, Object> binaryStatus;
        try {
            binaryStatus = syncObject.getBinaryStatus(options);
        } catch (OfflineObjectsException | RuntimeException exception) {
            SyncLogger.getSharedInstance().logError(TAG, startMsg + " failed with error: " + exception.getMessage());
            // Both exception types are wrapped in a new exception with code 2560 and the caught
            // one as its cause. Even an OfflineObjectsException from the store therefore reaches
            // the caller as 2560 instead of its own code.
            SyncMFUtils.invokeFailureCallBack(callback, new OfflineObjectsException(2560, "OfflineObjectsError", exception.getMessage(), exception), TAG, "Callbacks for getBinaryStatus is not provided" + startMsg + " : Failed with error: " + exception.getMessage());
            return;
        }
        // The status map from syncObject is handed on unchanged as the payload.
        SyncMFUtils
                .invokeSuccessCallBack(callback, binaryStatus, TAG, "Success callback is not provided for getBinaryStatus");
    }

    /**
     * Use this API to download the binary file and get notified of the download progress.
     *
     * @param options                The options for binary download.
     * @param binaryDownloadCallback The handler which must be notified in case of binary download success & failures.
     */
    public void getBinary(Map<String, Object> options, final BinaryDownloadCallback binaryDownloadCallback) {
        // The log text includes columnName and primaryKeys from options, or "null" for each when
        // options is null.
        String startMsg = "Download Binary on: " + syncObject.getName() + " for columnName: "
                + (options != null ? String.valueOf(options.get("columnName")) : "null")
                + " with primary keys: " + (options != null ? String.valueOf(options.get("primaryKeys")) : "null");
        // Copied into a final local because the anonymous callbacks below capture it for every log
        // line they write.
        final String logMessage = startMsg;
        SyncLogger.getSharedInstance().logTrace(TAG, startMsg + ": Start");
        try {
            // The anonymous IBinaryDownloadCallbacks turns the binary library's events into
            // BinaryDownloadCallback calls. Each event checks for a null callback and packs its
            // arguments into a new HashMap.
            syncObject.getBinary(options, new IBinaryDownloadCallbacks() {
                @Override
                public void onFileDownloadStarted(String fileId, HashMap<String, Object> context) {
                    SyncLogger.getSharedInstance().logInfo(TAG, logMessage + " : Started , File Blob id: " + fileId);
                    if (binaryDownloadCallback != null) {
                        // The start notification carries two keys, fileId and context.
                        HashMap<String, Object> responseMap = new HashMap<>();
                        responseMap.put("fileId", fileId);
                        responseMap.put("context", context);
                        binaryDownloadCallback.onFileDownloadStarted(responseMap);
                    } else {
                        CommonUtils.printMissingCallbackMsg(TAG, "Binary download callback is not available. " + logMessage + " : Started , File Blob id: " + fileId);
                    }
                }

                @Override
                public void onChunkDownloadCompleted(String fileId, int bytesDownloaded, int totalFileSize, HashMap<String, Object> context) {

                }

                @Override
                public void onFileDownloadCompleted(String fileId, String filePath, HashMap<String, Object> context) {
                    SyncLogger.getSharedInstance().logInfo(TAG, logMessage + " : Completed. blobId: " + fileId + ", filePath: " + filePath);
                    if (binaryDownloadCallback != null) {
                        // The completion map adds filePath to the same two keys sent at start.
                        HashMap<String, Object> responseMap = new HashMap<String, Object>();
                        responseMap.put("fileId", fileId);
                        responseMap.put("context", context);
                        responseMap.put("filePath", filePath);
                        binaryDownloadCallback.onFileDownloadCompleted(responseMap);
                    } else {
                        CommonUtils.printMissingCallbackMsg(TAG, "Binary download callback is not available." + logMessage + " : Completed. blobId: " + fileId + ", filePath: " + filePath);
                    }

                }

                @Override
                public void onDownloadFailure(String fileId, BinaryDataException exception, HashMap<String, Object> context) {
                    SyncLogger.getSharedInstance().logError(TAG, logMessage + " failed with error: " + exception.getMessage());
                    if (binaryDownloadCallback != null) {
                        // The library's BinaryDataException is wrapped with code 2560, the same
                        // code used when the download fails to start, so callers see one code for
                        // both.
                        binaryDownloadCallback.onDownloadFailure(new OfflineObjectsException(2560, "OfflineObjectsError", exception.getMessage(), exception));
                    } else {
                        CommonUtils.printMissingCallbackMsg(TAG, "Binary download callback is not available." + logMessage + " : Failed");
                    }
                }

                @Override
                public void onStreamDownloadCompleted(String fileId, Chunk chunk, HashMap<String, Object> context) {

                }
            });
        } catch (OfflineObjectsException | RuntimeException exception) {
            // Errors thrown while starting the download, before any event fires, reach the same
            // onDownloadFailure with code 2560, so the caller handles both kinds of failure in one
            // method.
            SyncLogger.getSharedInstance().logError(TAG, logMessage + " failed with error: " + exception.getMessage());
            if (binaryDownloadCallback != null) {
                binaryDownloadCallback.onDownloadFailure(new OfflineObjectsException(2560, "OfflineObjectsError", exception.getMessage(), exception));
            } else {
                CommonUtils.printMissingCallbackMsg(TAG, "Binary download callback is not available." + logMessage + " : Failed with error: " +
                        exception.getMessage());
            }
        }
    }

}
