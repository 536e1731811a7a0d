/*
 * Wraps a single object service, looked up by name at construction, and exposes its sync, cancel,
 * rollback and clear-data operations through SyncCallback. Every instance method delegates to that
 * KSSDKObjectService and turns its return value or exception into a success or failure callback;
 * SyncMFUtils helpers or explicit null checks handle a missing callback. startSync does the most
 * work: it can register the service's objects in ApplicationSyncHelper's shared list, then
 * reshapes the completion result by stripping the Stats object, optionally re-adding it as a map,
 * and tagging the service name. Failures gain sync errors and user info from
 * CommonUtils.getUserInfo before they reach the caller.
 */
package sync.kony.com.syncv2library.Android.SyncMFInterface;

import java.util.HashMap;
import java.util.Map;

import sync.kony.com.syncv2library.Android.Constants.StatsOptionsConstants;
import sync.kony.com.syncv2library.Android.Engine.ApplicationSyncHelper;
import sync.kony.com.syncv2library.Android.Exceptions.OfflineObjectsException;
import sync.kony.com.syncv2library.Android.GenericObject.KSSDKObjectService;
import sync.kony.com.syncv2library.Android.Interfaces.Handlers.ICompletionHandler;
import sync.kony.com.syncv2library.Android.Logger.SyncLogger;
import sync.kony.com.syncv2library.Android.Stats.Stats;
import sync.kony.com.syncv2library.Android.Utils.CommonUtils;
import sync.kony.com.syncv2library.Android.Utils.OptionsHelper;
import sync.kony.com.syncv2library.Android.Utils.SyncMFUtils;

public class SDKObjectServiceSync {
    /**
     * Assigned only in the constructor, which throws instead of leaving it unset, so the methods
     * below use it without null checks.
     */
    private KSSDKObjectService syncObjectService;

    private final String TAG = SDKObjectServiceSync.class.getSimpleName();

    public SDKObjectServiceSync(String objectServiceName) throws OfflineObjectsException {
        SyncLogger.getSharedInstance().logTrace(TAG, "SDKObjectService constructor called");

        // Null or empty names are rejected with error 2401 before any lookup.
        if(CommonUtils.isNullOrEmptyString(objectServiceName)){
            SyncLogger.getSharedInstance().logError(TAG, "Cannot create Offline Object Service with name as null or empty string");
            throw new OfflineObjectsException(2401, "OfflineObjectsError", "Cannot create Offline Object Service with name as null or empty string");

        }

        try{
            syncObjectService = KSSDKObjectService.getInstanceByName(objectServiceName);
            SyncLogger.getSharedInstance().logDebug(TAG, "Object Service Created : " + objectServiceName);
        }catch (OfflineObjectsException offlineObjectsException){
            SyncLogger.getSharedInstance().logError(TAG, "SDKObjectService creation failed " + offlineObjectsException.getMessage());
            throw offlineObjectsException;
        }

        SyncLogger.getSharedInstance().logDebug(TAG, "SDKObjectService constructor exit");
    }

    /**
     * Gets the SDKObject with the specified name.
     *
     * @param objectName The name of the object to get
     * @return An SDKObjectSync with the specified name
     */
    public SDKObjectSync getSdkObjectByName(String objectName) throws OfflineObjectsException{

        SDKObjectSync syncObject = null;
        try{
            // Each call builds a new SDKObjectSync bound to this service's name. Nothing is cached
            // between calls.
            syncObject = new SDKObjectSync(objectName, syncObjectService.getObjectServiceName());
        }catch (OfflineObjectsException offlineObjectsException){
            SyncLogger.getSharedInstance().logError(TAG, "getSdkObjectByName failed - " + offlineObjectsException.getMessage());
            throw offlineObjectsException;
        }
        return syncObject;
    }


    /**
     * Starts sync for offline objects in this object service.
     *
     * @param options      (optional) Provide the options as key-value pairs to start sync.
     * @param syncCallback callback: Block of code to invoke on Success or Failure. The Key-Value pair object will be received as the context
     * @param progressCallback progressBlock: Callback to notify the progress of sync
     */
    public void startSync(Map<String, Object> options, final SyncCallback syncCallback, final SyncProgressCallback progressCallback) {
        SyncLogger.getSharedInstance().logTrace(TAG, "ObjectService Start Sync Called.");

        // Only the presence of the "removeAfterUpload" key matters, not its value. The service's
        // object names are added to the static ApplicationSyncHelper.listOfObjects before sync
        // starts.
        if(options != null && options.containsKey("removeAfterUpload")) {
            ApplicationSyncHelper.listOfObjects.addAll(syncObjectService.getObjectNames());
        }

        Map<String, Object> syncOptions;
        // A null options map is replaced with an empty one for the service call. The completion
        // handler below still reads the caller's original options when deciding about stats.
        if (options == null) {
            syncOptions = new HashMap<String, Object>(8);
        }
        else {
            syncOptions = options;
        }

        syncObjectService.startSync(syncOptions, new ICompletionHandler() {
            @Override
            public void completion(Object resultMap, OfflineObjectsException error) {
                if(error == null){
                    if (resultMap instanceof HashMap) {
                        HashMap<String, Object> syncResultMap = (HashMap<String, Object>) resultMap;
                        // Post-processing happens only when status parses to 0. A map with any
                        // other status is still passed to the success callback below, without the
                        // service name and with its stats entry as returned.
                        if (Integer.parseInt(syncResultMap.get("status").toString()) == 0) {
                            SyncLogger.getSharedInstance().logInfo(TAG, "Completed ObjectService Sync Session, invoking success callback");
                            SyncLogger.getSharedInstance().logDebug(TAG, ((Stats) syncResultMap.get("syncStats")).getSyncStats().toString()); // log stats object
                            // Removing the raw Stats object means callers get stats only as a map,
                            // and only when OptionsHelper says the options ask for them. Verbose
                            // output is chosen when the "getSyncStats" value maps to
                            // StatsOptionsConstants.TRUE.
                            Stats statsObject = (Stats) syncResultMap.remove("syncStats");
                            if (OptionsHelper.shouldSendSyncStatsInResponse(options)) {
                                boolean sendVerboseStats = OptionsHelper.sendSyncStatsInResponse(options.get("getSyncStats").toString()) == StatsOptionsConstants.TRUE;
                                syncResultMap.put("syncStats", statsObject.toMap(sendVerboseStats));
                            }
                            // Tagging the map with the service name lets callers tell which
                            // service's sync finished.
                            syncResultMap.put("objectServiceName", syncObjectService.getObjectServiceName());
                        }
                        SyncMFUtils.invokeSuccessCallBack(syncCallback, syncResultMap, TAG, "Callbacks are not provided. Status of object service sync operation: " + syncResultMap.get("status").toString());
                    }
                    else{
                        SyncLogger.getSharedInstance().logError(TAG + " : startSync", "Resultant object of objectService sync is not a instance of Map.");
                        // A non-map result with no error is reported as error 2460 wrapped in a
                        // map under "errors", unlike the error branch below, which passes the
                        // exception itself.
                        HashMap<String, Object> failureResultMap = new HashMap<>(2);
                        OfflineObjectsException offlineObjectsException = new OfflineObjectsException(2460, "OfflineObjectsError", "An error has occurred in the sync layer" +
                                "Resultant object of objectService sync is not a instance of Map.");
                        offlineObjectsException.setUserInfo(CommonUtils.getUserInfo(syncObjectService, offlineObjectsException));
                        failureResultMap.put("errors", offlineObjectsException);
                        SyncMFUtils.invokeFailureCallBack(syncCallback, failureResultMap, TAG, "Callbacks are not provided. Status of object service sync operation: Resultant object of objectService sync is not a instance of Map.");
                    }
                }
                else {
                    SyncLogger.getSharedInstance().logError(TAG, "ObjectService Sync Failed with error: " + error.getMessage() + ". Invoking failure callback");
                    String message = "Callbacks are not provided. Status of object service sync operation: " + error.getMessage();
                    // When the result map carries "syncErrors", they are attached to the exception
                    // before user info is set, so the failure callback receives both on one
                    // object.
                    if (resultMap instanceof HashMap) {
                        HashMap<String, Object> syncResultMap = (HashMap<String, Object>) resultMap;
                        if (syncResultMap.containsKey("syncErrors")) {
                            error.setSyncErrors((HashMap) syncResultMap.get("syncErrors"));
                        }
                    }
                    error.setUserInfo(CommonUtils.getUserInfo(syncObjectService, error));
                    SyncMFUtils.invokeFailureCallBack(syncCallback, error, TAG, message);
                }
            }
        }, progressCallback);
    }


    /**
     * Cancels the sync process of this object service.
     */
    public void cancelSync(final SyncCallback callback){
        SyncLogger.getSharedInstance().logTrace(TAG, "ObjectService Cancel Sync Called.");
        try{
            // The service's boolean result is sent in a one-entry map, for example {"status":
            // false} to the failure callback. An exception goes to the failure callback by itself.
            boolean cancelSyncBoolean = syncObjectService.cancelSync();
            HashMap<String, Object> cancelSyncMap = new HashMap<>();
            cancelSyncMap.put("status", cancelSyncBoolean);

            if(cancelSyncBoolean){
                SyncLogger.getSharedInstance().logInfo(TAG, "ObjectService Cancellation successful");
                SyncMFUtils.invokeSuccessCallBack(callback, cancelSyncMap, TAG,"ObjectService Cancellation successful");
            }
            else{
                SyncLogger.getSharedInstance().logError(TAG, "ObjectService Cancellation failed");
                SyncMFUtils.invokeFailureCallBack(callback, cancelSyncMap, TAG,"ObjectService Cancellation failed");
            }
        }
        catch (OfflineObjectsException e){
            SyncLogger.getSharedInstance().logError(TAG, "ObjectService Cancellation failed with exception : "+ e);
            SyncMFUtils.invokeFailureCallBack(callback, e, TAG, "ObjectService Cancellation failed");
        }
    }

    /**
     *Rollback the previous setup is called on ObjectServices and KSSDKobjects.
     * @param callback: Callback to get success or failure status of rollback operation
     */

    public void rollback(final SyncCallback callback){
        SyncLogger.getSharedInstance().logTrace(TAG, "Rollback on ObjectService : " + syncObjectService.getObjectServiceName() + " Start.");
        try{
            // OfflineObjectsException failures are passed on unchanged, while other runtime
            // failures are wrapped as error 2471. On success, the callback receives true.
            syncObjectService.rollback();
            if (callback != null) {
                SyncLogger.getSharedInstance().logInfo(TAG, "Rollback of Object Service : " + syncObjectService.getObjectServiceName() + " is successful.");
                callback.onSuccess(true);
            } else {
                CommonUtils.printMissingCallbackMsg(TAG, "Callback is not provided. Status of rollback on ObjectService : " + syncObjectService.getObjectServiceName() + " is: true");
            }
        }catch (OfflineObjectsException offlineObjectsException){
            SyncLogger.getSharedInstance().logError(TAG, "Rollback of Object Service : " + syncObjectService.getObjectServiceName() + " failed with error: " + offlineObjectsException.getMessage());
            if (callback != null) {
                callback.onFailure(offlineObjectsException);
            } else {
                CommonUtils.printMissingCallbackMsg(TAG, "Callback is not provided. Status of rollback on ObjectService : " + syncObjectService.getObjectServiceName() + " is: false");
            }
        }catch(RuntimeException runtimeException){
            SyncLogger.getSharedInstance().logError(TAG, "Rollback of Object Service : " + syncObjectService.getObjectServiceName() + " failed with error: " + runtimeException.getMessage());
            if(callback != null){
                String userInfoMessage = String.format("%s: %s", "An error occurred while trying to perform rollback", runtimeException.getMessage());
                OfflineObjectsException offlineObjectsException = new OfflineObjectsException(2471, "OfflineObjectsError", userInfoMessage, runtimeException);
                callback.onFailure(offlineObjectsException);
            }
            else {
                CommonUtils.printMissingCallbackMsg(TAG, "Callback is not provided. Status of rollback on ObjectService : " + syncObjectService.getObjectServiceName() + " is: false");
            }
        }
    }

    /**
     * Clears offline data in the underlying object service.
     *
     * @param options      (optional) Provide the options as key-value pairs to clear data.
     * @param callback     callback: Block of code to invoke on Success or Failure.
     */
    public void clearData(Map<String, Object> options, final SyncCallback callback) {
        SyncLogger.getSharedInstance().logTrace(TAG, "clear data on ObjectService : " + syncObjectService.getObjectServiceName() + " Start.");
        try{
            // Options are forwarded as given, null included. Runtime failures are wrapped as error
            // 2480 with the cause kept, and OfflineObjectsException failures reach the callback
            // unchanged.
            syncObjectService.clearData(options);
            if (callback != null) {
                    SyncLogger.getSharedInstance().logInfo(TAG, "clearData of Object Service : " + syncObjectService.getObjectServiceName() + " is successful.");
                    callback.onSuccess(true);
            } else {
                CommonUtils.printMissingCallbackMsg(TAG, "Callback is not provided. Status of clearData on ObjectService : " + syncObjectService.getObjectServiceName() + " is: true");
            }
        }catch (OfflineObjectsException offlineObjectsException){
            SyncLogger.getSharedInstance().logError(TAG, "clearData of Object Service : " + syncObjectService.getObjectServiceName() + " failed with error: " + offlineObjectsException.getMessage());
            if (callback != null) {
                callback.onFailure(offlineObjectsException);
            } else {
                CommonUtils.printMissingCallbackMsg(TAG, "Callback is not provided. Status of clearData on ObjectService : " + syncObjectService.getObjectServiceName() + " is: false");
            }
        }catch(RuntimeException runtimeException){
            SyncLogger.getSharedInstance().logError(TAG, "clearData of Object Service : " + syncObjectService.getObjectServiceName() + " failed with error: " + runtimeException.getMessage());
            if(callback != null){
                String userInfoMessage = String.format("%s: %s", "An error occurred while trying to clear offline data on object service", runtimeException.getMessage());
                OfflineObjectsException offlineObjectsException = new OfflineObjectsException(2480, "OfflineObjectsError", userInfoMessage, runtimeException);
                callback.onFailure(offlineObjectsException);
            }
            else {
                CommonUtils.printMissingCallbackMsg(TAG, "Callback is not provided. Status of clearData on ObjectService : " + syncObjectService.getObjectServiceName() + " is: false");
            }
        }
    }
}
