/*
 * Static entry point for application-wide offline sync work, turning engine results and exceptions
 * into SyncCallback onSuccess or onFailure calls. The setters hand the token, reporting parameters
 * and Android context to shared holders (SyncMFUtils and the KSApplicationObject singleton) that
 * the rest of the library reads. reset chains drop and then syncSetup, and setup starts only from
 * drop's success callback. rollback first collects rollback statements for every object service
 * recorded by SetupManager, then runs them together and clears the upload cache. syncSetup goes
 * through a SyncEngine instance captured at class load, while drop uses a static SyncEngine
 * method.
 */
package sync.kony.com.syncv2library.Android.SyncMFInterface;

import android.content.Context;

import com.wellato.sdkcommons.Database.KNYPreparedStatement;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import sync.kony.com.syncv2library.Android.ApplicationObjects.KSApplicationObject;
import sync.kony.com.syncv2library.Android.Database.KSSyncDatabaseHelper;
import sync.kony.com.syncv2library.Android.Engine.ApplicationSyncHelper;
import sync.kony.com.syncv2library.Android.Engine.SyncEngine;
import sync.kony.com.syncv2library.Android.Exceptions.OfflineObjectsException;
import sync.kony.com.syncv2library.Android.GenericObject.KSSDKObjectService;
import sync.kony.com.syncv2library.Android.Interfaces.Handlers.ICompletionHandler;
import sync.kony.com.syncv2library.Android.Logger.SyncLogger;
import sync.kony.com.syncv2library.Android.Setup.SetupManager;
import sync.kony.com.syncv2library.Android.UploadCacheManager.UploadCacheManager;
import sync.kony.com.syncv2library.Android.Utils.CommonUtils;
import sync.kony.com.syncv2library.Android.Utils.SyncMFUtils;

public final class ApplicationSync {

    private static final String TAG = ApplicationSync.class.getSimpleName();
    /**
     * Fetched once when the class is initialised and shared by every syncSetup call, so all setups
     * in the process go through the same engine object.
     */
    private static final SyncEngine syncEngineInstance = SyncEngine.getSharedInstance();

    /**
     * Private, so callers use the static methods. An instance, if ever created, would also replace
     * the application context through setApplicationContext.
     */
    private ApplicationSync(Context context) {
        ApplicationSync.setApplicationContext(context);
    }

//    Setters

    /**
     * This method sets the token
     * @param token token to be set for client application
     */
    public static void setToken(final String token) {
        SyncLogger.getSharedInstance().logTrace(TAG, "Begin set Token");
        // Passed through without checks, so a null or empty token is stored as given and later
        // requests see whatever SyncMFUtils holds.
        SyncMFUtils.setToken(token);
        SyncLogger.getSharedInstance().logDebug(TAG, "Token Set for Utils");
    }

    /**
     * This method sets the reportingParams json string
     * @param reportingParamsStr reportingParams json to be set for client application
     */
    public static void setReportingParams(final String reportingParamsStr) {
        SyncLogger.getSharedInstance().logTrace(TAG, "Begin set reportingParams");
        // The JSON string is not parsed or validated here, so a malformed value reaches
        // SyncMFUtils unchanged.
        SyncMFUtils.setReportingParams(reportingParamsStr);
        SyncLogger.getSharedInstance().logDebug(TAG, "reportingParams Set for Utils");
    }

    /**
     * This method sets the application context object.
     *
     * @param context android application context
     */
    public static void setApplicationContext(Context context){
        SyncLogger.getSharedInstance().logTrace(TAG, "Begin SetApplicationContext");
        // Stored on the KSApplicationObject singleton, so a later call replaces the context for
        // the whole library. The debug log below prints the context through its toString.
        KSApplicationObject.getInstance().setApplicationContext(context);
        SyncLogger.getSharedInstance().logDebug(TAG, "Application Context set as:" + context);
    }

//API
    /**
     *Drops all application level tables.
     *
     * @param options Provide the options as key-value pairs. (Optional)
     * @param callback Block of code callback after db drop success or failure
     */
    public static void drop(HashMap<String, Object> options, final SyncCallback callback) {
        SyncLogger.getSharedInstance().logInfo(TAG, "Dropping all Application level Tables");
        try {
            // A false result becomes error 2430 for the failure callback. An
            // OfflineObjectsException thrown by the engine reaches the callback unchanged through
            // the catch below. With no callback, the outcome is only logged.
            Boolean dropAllTableStatus = SyncEngine.dropAllApplicationTables(options);
            if (callback != null) {
                if (dropAllTableStatus) {
                    SyncLogger.getSharedInstance().logInfo(TAG, "Drop all tables is successful, invoking success callback");
                    callback.onSuccess(true);
                } else {
                    SyncLogger.getSharedInstance().logError(TAG, "Drop all tables failed, invoking failure callback");
                    callback.onFailure(new OfflineObjectsException(2430, "OfflineObjectsError", "An error occurred while dropping the database"));
                }
            } else {
                SyncLogger.getSharedInstance().logInfo(TAG, "Callbacks are not provided. Status of drop all tables: " + dropAllTableStatus);
            }
        }
        catch (OfflineObjectsException e){
            SyncLogger.getSharedInstance().logError(TAG, "Drop all tables failed with error: " + e.getMessage());
            if (callback != null) {
                callback.onFailure(e);
            }
        }
    }

    /**
     * Resets the application: drops all tables and then sets them up again.
     *
     * @param objectServicesList A list of object services to set up
     * @param options Provide the options as key-value pairs. (optional)
     * @param callback Success and failure callbacks for the the reset operation
     */
    public static void reset(final Map<String, Map<String, String>> objectServicesList, final HashMap<String, Object> options,final SyncCallback callback){
        SyncLogger.getSharedInstance().logInfo(TAG, "Application reset is called, proceeding with application drop");
        // reset gives drop its own non-null callback, so setup runs only after drop reports
        // success. A drop failure goes straight to the caller, and setup is never attempted.
        ApplicationSync.drop(options, new SyncCallback() {
            @Override
            public void onSuccess(Object context) {
                SyncLogger.getSharedInstance().logInfo(TAG, "Application drop is successful, proceeding with application setup");
                // The same options map goes to both drop and setup. The caller's callback receives
                // the setup result map on success, or setup's failure context, unchanged.
                ApplicationSync.syncSetup(objectServicesList, options, new SyncCallback() {
                    @Override
                    public void onSuccess(Object context) {
                        if(callback != null) {
                            SyncLogger.getSharedInstance().logInfo(TAG, "Application setup is successful, invoking application reset success callback");
                            callback.onSuccess(context);
                        }
                        else{
                            CommonUtils.printMissingCallbackMsg(TAG, "Application setup is successful. Not invoking callback as they are not provided.");
                        }
                    }
                    @Override
                    public void onFailure(Object context) {
                        if(callback != null) {
                            SyncLogger.getSharedInstance().logError(TAG, "Application setup failed, invoking application reset failure callback");
                            callback.onFailure(context);
                        }
                        else{
                            CommonUtils.printMissingCallbackMsg(TAG, "Application setup has Failed. Not invoking callback as they are not provided.");
                        }
                    }
                });
            }
            @Override
            public void onFailure(Object context) {
                // Here context is the failure object from drop: either error 2430 or the exception
                // drop caught.
                SyncLogger.getSharedInstance().logError(TAG, "Application drop failed, invoking application reset failure callback " + context.toString());
                if (callback != null) {
                    callback.onFailure(context);
                }
            }
        });
    }

    /**
     * This method sets up the application database for the given object services.
     *
     * @param objectServicesList A list of object services to set up
     * @param options Provide the options as key-value pairs. (optional)
     * @param callback The callback to invoke on setup success or failure. Gets the result map as success context and the error as failure context
     */
    public static void syncSetup(final Map<String, Map<String, String>> objectServicesList, HashMap<String, Object> options, final SyncCallback callback) {
        SyncLogger.getSharedInstance().logInfo(TAG, "Application Setup Begin");
        // Setup finishes asynchronously through the completion handler. The result is cast to a
        // HashMap whose "status" entry decides the outcome.
        syncEngineInstance.setup(objectServicesList, options, new ICompletionHandler() {
            @Override
            public void completion(Object result, OfflineObjectsException error) {
                HashMap<String, Object> resultMap = (HashMap<String, Object>)result;
                if (callback != null)
                {
                    // Success needs a non-null map whose "status" parses to 0. For example, status
                    // "0" sends the whole map to onSuccess, while status "1" or a null map takes
                    // the failure branch with the engine's error.
                    if (resultMap != null && Integer.parseInt(resultMap.get("status").toString()) == 0) {
                        SyncLogger.getSharedInstance().logInfo(TAG, "Application setup completed, invoking success callback");
                        callback.onSuccess(resultMap);
                    }
                    else {
                        SyncLogger.getSharedInstance().logError(TAG, "Application setup failed with error: " + error.getMessage() + ". Invoking failure callback");
                        // The failure callback receives the value returned by nullifyCause, not
                        // the error object the engine passed in.
                        error = error.nullifyCause();
                        callback.onFailure(error);
                    }
                }
                else
                {
                    // With no callback, only the status, or the error message when there is no
                    // result map, is logged.
                    SyncLogger.getSharedInstance().logInfo(TAG, "Callbacks are not provided. Status of setup operation: " + (resultMap != null ? resultMap.get("status") : error.getMessage()));
                }
            }
        });
    }

    /**
     *Rollback the previous setup is called on Application.
     *
     * @param callback callback to get success or failure status of rollback operation
     */
    public static void rollback(final SyncCallback callback) {
        SyncLogger.getSharedInstance().logTrace(TAG, "Rollback on Application Start.");
        try {
            // All statements are built before anything runs, so a failure while building them
            // leaves the database and the upload cache untouched.
            ArrayList<KNYPreparedStatement> preparedStatementsForRollback = buildPreparedStatementsForRollbackForApplication();
            KSSyncDatabaseHelper.executePreparedStatementsAsTransaction(preparedStatementsForRollback);
            // Reached only after the statement batch completes without an exception, so the upload
            // cache is cleared only when the database rollback went through.
            UploadCacheManager.getSharedInstance().clearAll();
        }catch (OfflineObjectsException offlineObjectsException){
            SyncLogger.getSharedInstance().logError(TAG, "Application rollback failed with error: " + offlineObjectsException.getMessage());
            if (callback != null) {
                callback.onFailure(offlineObjectsException);
            } else {
                CommonUtils.printMissingCallbackMsg(TAG, "Callbacks are not provided. Status of Rollback on Application: false");
            }
            return;
        }
        catch(RuntimeException runtimeException){
            SyncLogger.getSharedInstance().logError(TAG, "Application rollback failed with error: " + runtimeException.getMessage());
            if(callback != null){
                String userInfoMessage = String.format("%s: %s", "An error occurred while trying to perform rollback", runtimeException.getMessage());
                OfflineObjectsException offlineObjectsException = new OfflineObjectsException(2471, "OfflineObjectsError", userInfoMessage, runtimeException);
                callback.onFailure(offlineObjectsException);
            }
            else {
                CommonUtils.printMissingCallbackMsg(TAG, "Callbacks are not provided. Status of Rollback on Application: false");
            }
            return;
        }

        // Reached only when neither catch block returned, so success and failure callbacks are
        // exclusive.
        if(callback != null){
            SyncLogger.getSharedInstance().logInfo(TAG,"Application rollback is successful");
            callback.onSuccess(true);
        }else{
            CommonUtils.printMissingCallbackMsg(TAG, "Callbacks are not provided. Status of Rollback on Application: true");
        }
    }

    /*
        Rollback Internal Methods
     */

    private static ArrayList<KNYPreparedStatement> buildPreparedStatementsForRollbackForApplication() throws OfflineObjectsException{
        SyncLogger.getSharedInstance().logTrace(TAG + " : buildPreparedStatementsForRollbackForApplication", "Building PreparedStatements For Rollback on Application Start.");
        // 32 is only the initial capacity. The list grows with however many statements the object
        // services return.
        ArrayList<KNYPreparedStatement> preparedStatementArrayList = new ArrayList<>(32);
        try {
            HashMap<String, Map<String, String>> objectServicesList = SetupManager.getSharedInstance().getObjectServicesListContext();

            // An empty or missing object-services context means setup has not run, or drop has
            // since run. Rollback then stops with error 2471 before any object service is looked
            // up.
            if (objectServicesList == null || objectServicesList.size() == 0) {
                SyncLogger.getSharedInstance().logError(TAG + " : buildPreparedStatementsForRollbackForApplication", "Building PreparedStatements For Rollback on Application failed with error Rollback should not be called without setup or after drop");
                String errorMessage = "Rollback should not be called without setup or after drop";
                String userInfoMessage = String.format("%s: %s", "An error occurred while trying to perform rollback", errorMessage);
                throw new OfflineObjectsException(2471, "OfflineObjectsError", userInfoMessage);
            }

            // Statements from each object service are appended one after another, in the key order
            // of the HashMap, which is not specified.
            for(String objectServiceName : objectServicesList.keySet()){
                KSSDKObjectService objectService = KSSDKObjectService.getInstanceByName(objectServiceName);
                ArrayList<KNYPreparedStatement> tempPreparedStatements = objectService.buildPreparedStatementsForRollbackForObjectService();
                preparedStatementArrayList.addAll(tempPreparedStatements);
            }
        }
        catch (RuntimeException runtimeException){
            SyncLogger.getSharedInstance().logError(TAG + " : buildPreparedStatementsForRollbackForApplication", "Building PreparedStatements For Rollback on Application failed with error " + runtimeException.getMessage());
            String errorMessage = "Building PreparedStatements For Rollback on Application failed with error " + runtimeException.getMessage();
            String userInfoMessage = String.format("%s: %s", "An error occurred while trying to perform rollback", errorMessage);
            throw new OfflineObjectsException(2471, "OfflineObjectsError", userInfoMessage, runtimeException);
        }
        SyncLogger.getSharedInstance().logInfo(TAG + " : buildPreparedStatementsForRollbackForApplication", "Building PreparedStatements For Rollback on Application is successful.");
        return preparedStatementArrayList;
    }

    /**
     * Executes a select query against the application's SQLite database.
     *
     * @param query the query to execute
     */
    public static void executeSelectQuery(String query, SyncCallback callback) {
        SyncLogger.getSharedInstance().logDebug(TAG, "Execute Select Query Started");
        // status starts true. When validateSQLQueryString returns false, no query runs, resultSet
        // stays null and status stays true, so the success callback receives null.
        Boolean status = true;
        List<HashMap<String, Object>> resultSet = null;
        try {
            if(CommonUtils.validateSQLQueryString(query)){
                resultSet = KSSyncDatabaseHelper.executeSelectQuery(query);
            }
        } catch (OfflineObjectsException e) {
            // Clearing status here keeps the success branch below from running after onFailure has
            // already been called.
            status = false;
            SyncLogger.getSharedInstance().logError(TAG, "Execute Select Query failed with error: " + e.getMessage());
            if(callback != null){
                callback.onFailure(e);
            }
        }

        if (status && callback != null) {
            SyncLogger.getSharedInstance().logDebug(TAG,"Execute Select Query is successful");
            callback.onSuccess(resultSet);
        }

        // Only logs. The result of a query run without a callback is discarded.
        if (callback == null) {
            SyncLogger.getSharedInstance().logDebug(TAG,"Callbacks are not provided. Status of Execute Select Query: " + status);
        }
    }

    /**Start Sync for all the object services.
     * @param options Provide the options as key-value pairs.
     *
     * @param callback callbackSync:  The callback context to invoke during sync success or failure
     *
     * @param progressCallback progress callback to notify the progress of sync
     *
     */

    public static void startSync(Map<String, Object> options, final SyncCallback callback, final SyncProgressCallback progressCallback) {
        SyncLogger.getSharedInstance().logTrace(TAG, "Application Sync Called.");
        try{
            // Sync runs through the ApplicationSyncHelper singleton, which is given the callbacks
            // directly. Only runtime exceptions thrown synchronously from this call reach the
            // catch below.
            ApplicationSyncHelper.getSharedInstance().startSync(options, callback, progressCallback);
        }catch (RuntimeException e){
            SyncLogger.getSharedInstance().logError("Application Sync", "Application Sync failed with error " + e.getMessage());
            String errorMessage = String.format("%s","Application Sync failed " + e.getMessage());
            // Runtime failures become error 2460 without a cause. invokeFailureCallBack receives
            // the missing-callback message for use when callback is null.
            OfflineObjectsException offlineObjectsException = new OfflineObjectsException(2460, "OfflineObjectsError", errorMessage);
            SyncMFUtils.invokeFailureCallBack(callback, offlineObjectsException, TAG, "Callbacks are not provided. Application sync failed. ");
        }
    }

}
