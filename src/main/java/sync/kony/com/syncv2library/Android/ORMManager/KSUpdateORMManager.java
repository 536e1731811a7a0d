/*
 * Applies an update to stored offline object records and records the change for later sync.
 * perform validates the options and the incoming record against the matching main-table rows, then
 * performDBOperation fetches those rows again and builds a list of prepared statements that are
 * executed together as one transaction. The list holds one UPDATE on the main table and, for each
 * matched row, an update of the original table plus, when trackChanges is on, an insert or update
 * in the history table. The options map carries state between steps: "criteria" picks the WHERE
 * clause, and "primaryKeys" is overwritten for each matched row on a private copy of the map.
 */
package sync.kony.com.syncv2library.Android.ORMManager;

import com.wellato.sdkcommons.Database.KNYPreparedStatement;
import com.wellato.sdkcommons.Database.QueryBuilder.KNYBasePreparedStatementBuilder;
import com.wellato.sdkcommons.Database.QueryBuilder.KNYPreparedStatementBuilderFactory;
import com.wellato.sdkcommons.Database.QueryBuilder.KNYPreparedStatementBuilderType;
import com.wellato.sdkcommons.Exceptions.KNYDatabaseException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

import sync.kony.com.syncv2library.Android.Constants.SDKObjectRecordAction;
import sync.kony.com.syncv2library.Android.Constants.TableType;
import sync.kony.com.syncv2library.Android.Database.KSSyncDatabaseHelper;
import sync.kony.com.syncv2library.Android.Database.QueryBuilder.CRUDConstants;
import sync.kony.com.syncv2library.Android.Exceptions.OfflineObjectsException;
import sync.kony.com.syncv2library.Android.GenericObject.SDKObjectRecord;
import sync.kony.com.syncv2library.Android.Logger.SyncLogger;
import sync.kony.com.syncv2library.Android.MetadataParser.Constants.RelationshipType;
import sync.kony.com.syncv2library.Android.MetadataParser.KSQueryGenerator;
import sync.kony.com.syncv2library.Android.ObjectModel.ObjectAttribute;
import sync.kony.com.syncv2library.Android.ObjectModel.ObjectMetadata;
import sync.kony.com.syncv2library.Android.ObjectModel.Relationship;
import sync.kony.com.syncv2library.Android.Utils.CommonUtils;
import sync.kony.com.syncv2library.Android.Utils.OptionsHelper;

/**
 * Update-specific ORM manager; shared validation and statement helpers come from KSBaseORMManager,
 * and the one instance is reached through getInstance.
 */
public class KSUpdateORMManager extends KSBaseORMManager {

    private final String TAG = KSUpdateORMManager.class.getName();

    /**
     * Private so that the only instance is the one created by SingletonHelper.
     */
    private KSUpdateORMManager() {

    }

    /**
     * Holder-class idiom: INSTANCE is created when SingletonHelper is first loaded, and JVM class
     * initialisation makes that creation happen once even with concurrent callers.
     */
    public static KSUpdateORMManager getInstance() {
        return SingletonHelper.INSTANCE;
    }


    /**
     * Entry point for an update. Validation runs only when OptionsHelper.skipValidation is false,
     * but performDBOperation runs in both cases, so a skipped validation still writes to the
     * database.
     */
    @Override
    public Object perform(SDKObjectRecord record, Map<String, Object> options) throws OfflineObjectsException {
        SyncLogger.getSharedInstance().logTrace(TAG + " : perform", "Start.");
        // The boolean result only decides whether a success line is logged; a false result does
        // not stop the update here.
        boolean isChangeTrackingOptionsValid = areChangeTrackingOptionsValid(options);
        if (isChangeTrackingOptionsValid == true)
            SyncLogger.getSharedInstance().logInfo(TAG + " : perform", "Change Tracking options validation is successful");

        // Runs before any statement is built, because getUpdatePreparedStatement later switches on
        // the "criteria" entry of this same map.
        setCriteriaInOptions(options);
        if (!OptionsHelper.skipValidation(options)) {
            // Unboxing cast: a missing or null "isUpdateByPK" entry throws NullPointerException
            // here, whereas buildPreparedStatementsForOriginalAndHistory reads the same key
            // through String.valueOf and treats a missing entry as false.
            boolean isUpdateByPrimaryKeys = (boolean) options.get("isUpdateByPK");
            boolean deferFromUpload = isSDKRecordToBeDeferredFromUpload(options);

            //Validate options Map
            if (isUpdateByPrimaryKeys) {
                boolean isSentPrimaryKeysValid = OptionsHelper.arePrimaryKeysSentInOptionsValid(options);
                if (isSentPrimaryKeysValid == true)
                    SyncLogger.getSharedInstance().logInfo(TAG+":perform", "Options validation for updateBYPK is successful");
            } else {
                boolean isOptionsValid = areOptionsValid(options);
                if (isOptionsValid == true)
                    SyncLogger.getSharedInstance().logInfo(TAG+":perform", "Options validation for update is successful");
            }

            //Fetch existing records and validate the record values.
            List<HashMap<String, Object>> dbRecords = getExistingRecordsFromMainTable(record, options);
            // Primary-key changes are rejected against the rows fetched just above, before the
            // per-row referential checks in isSDKRecordValid run.
            checkAndRejectUpdateToPrimaryKeys(record, dbRecords);
            // A copy is passed because isSDKRecordValid writes "primaryKeys" for each matched row;
            // the copy keeps those per-row keys out of the caller's map and out of
            // performDBOperation.
            boolean isDBRecordsValid = isSDKRecordValid(record, new HashMap<>(options),
                    dbRecords, deferFromUpload, isUpdateByPrimaryKeys);
            if (isDBRecordsValid == true)
                SyncLogger.getSharedInstance().logInfo(TAG+":perform", "Record validation is successful");

            // Reached only after every validation step has returned, so a record that fails
            // validation with an exception is never marked as deferred.
            if (deferFromUpload) {
                markSDKRecordAsDeferredFromUpload(record);
            }
        }
        // Runs whether or not validation was skipped above.
        return performDBOperation(record,options);
    }

    /**
     * Re-reads the rows selected by the options' criteria, builds all statements for them and runs
     * them together. It returns the number of matched rows, boxed as an Integer; for example, a
     * where condition that matches three rows yields one main-table UPDATE, per-row original and
     * history statements, and the value 3.
     */
    @Override
    protected Object performDBOperation(SDKObjectRecord record, Map<String, Object> options) throws OfflineObjectsException {
        //Start of code to perform DB operations
        SyncLogger.getSharedInstance().logTrace(TAG + " : performDBOperation", "Start.");
        ObjectMetadata metadata = record.getParentObject().getMetadata();
        String tableName = metadata.getFullyQualifiedName();
        List<HashMap<String, Object>> response = getRecordsByCriteria(options, metadata, tableName);
        // A null or empty result means nothing matches the criteria, which is reported as error
        // 2301 instead of running an update that affects no rows.
        if (response != null && response.size() > 0) {
            ArrayList<KNYPreparedStatement> preparedStatements = buildPreparedStatements(record, options, response);
            // Statements run in list order: the main-table update first, then the original and
            // history statements for each row.
            KSSyncDatabaseHelper.executePreparedStatementsAsTransaction(preparedStatements);
        } else {
            SyncLogger.getSharedInstance().logError(TAG + " : performDBOperation", "Error in fetching record from main table!");
            throw new OfflineObjectsException(2301,
                    "OfflineObjectsError", "No record found in the database for given columns values or where condition");

        }
        //End of code to perform DB operations
        return  response.size();
    }

    /**
     * Primary keys are handled differently depending on how many rows match. With several rows,
     * any primary-key column present in the record data is rejected, even with an unchanged value,
     * because the single UPDATE would write that one key value to every row. With one row, only a
     * non-null value that compareValues reports as differing from the stored one is rejected; for
     * a stored id=5, sending id=5 or no id passes, while id=6 throws 2303.
     */
    private void checkAndRejectUpdateToPrimaryKeys(SDKObjectRecord sdkRecord, List<HashMap<String, Object>> response) throws OfflineObjectsException {
        int numOfRecords = response.size();
        HashMap<String, Object> recordData = sdkRecord.getData();

        ObjectMetadata metadata = sdkRecord.getParentObject().getMetadata();
        if (numOfRecords > 1) {
            List<String> pkList = metadata.getPrimaryKey().getPrimaryKeyNamesList();
            for (String pk : pkList) {
                if (recordData.containsKey(pk)) {
                    String errMsg = "Primary Key " + pk + "=" + recordData.get(pk) +
                            " is sent for update. Updating primary keys is not allowed";
                    SyncLogger.getSharedInstance().logError(TAG + " : checkAndRejectUpdateToPrimaryKeys", errMsg);
                    throw new OfflineObjectsException(2303, "OfflineObjectsError",
                            String.format("%s: %s", "Updating values for primary key(s) of a record is not allowed", errMsg));
                }
            }
        } else {
            // This branch also handles an empty list, where get(0) throws
            // IndexOutOfBoundsException instead of an OfflineObjectsException.
            HashMap<String, Object> primaryKeysFromDBRecord = getPrimaryKeyValuesFromDBRecord(metadata, response.get(0));
            for (Map.Entry<String, Object> mapEntry : primaryKeysFromDBRecord.entrySet()) {
                ObjectAttribute pk = metadata.getAttributes().get(mapEntry.getKey());
                if(recordData.get(mapEntry.getKey())!=null &&
                        !CommonUtils.compareValues(pk, recordData.get(mapEntry.getKey()), mapEntry.getValue())) {
                    // The message shows every primary-key value of the stored row, not only the
                    // column that differs.
                    String errMsg = "Primary Key " + primaryKeysFromDBRecord +
                            " is sent for update. Updating primary keys is not allowed";
                    SyncLogger.getSharedInstance().logError(TAG + " : checkAndRejectUpdateToPrimaryKeys", errMsg);
                    throw new OfflineObjectsException(2303, "OfflineObjectsError",
                            String.format("%s: %s", "Updating values for primary key(s) of a record is not allowed", errMsg));
                }
            }

        }
    }

    /**
     * Failure is reported only through exceptions. It never returns false, and an
     * empty or null data map throws 2307.
     */
    private boolean isSDKRecordValid(SDKObjectRecord sdkRecord, Map<String, Object> options, List<HashMap<String, Object>> response,
                                     boolean deferFromUpload, boolean isUpdateByPrimaryKeys) throws OfflineObjectsException {
        SyncLogger.getSharedInstance().logTrace(TAG + " : isSDKRecordValid", "Start.");
        final HashMap<String, Object> updateRecord = sdkRecord.getData();

        ObjectMetadata metadata = sdkRecord.getParentObject().getMetadata();
        if (updateRecord == null || updateRecord.size() <= 0) {
            SyncLogger.getSharedInstance().logError(TAG + " : isSDKRecordValid", "SDK object record is null or empty");
            throw new OfflineObjectsException(2307,
                    "OfflineObjectsError", "Cannot perform ORM operations on null or empty record");
        }

        boolean isRecordDataValid = isRecordDataValid(sdkRecord);
        if (isRecordDataValid == true)
            SyncLogger.getSharedInstance().logInfo(TAG+" : isSDKRecordValid", "Record's Data validation is successful");

        // Each matched row is checked on its own, and the first failing check throws and ends
        // validation for all rows.
        for (HashMap<String, Object> oldDatabaseRecord : response) {
            //Note: Primary Keys is important information and is required later when addING entry into history table
            if (!isUpdateByPrimaryKeys) {
                HashMap<String, Object> primaryKeyValues = getPrimaryKeyValuesFromDBRecord(metadata, oldDatabaseRecord);
                options.put("primaryKeys", primaryKeyValues);
            }
            SDKObjectRecord updateRecordWithPKs = addPrimaryKeysToSDKRecord(sdkRecord, options);
            // The stored row is wrapped as a record of the same object so the relationship checks
            // can compare old and new values.
            SDKObjectRecord oldSDKRecord = new SDKObjectRecord(oldDatabaseRecord, sdkRecord.getParentObject());
            //Step 1: Check for foreignKey constraint errors
            List<Relationship> parentRelList = metadata.getParentRelationships();
            // Foreign-key validation applies only to objects that have parent relationships;
            // otherwise this step is skipped.
            if (parentRelList != null && parentRelList.size() > 0) {
                boolean integrityValid = isReferentialIntegrityValid(updateRecordWithPKs, oldSDKRecord);
                if (integrityValid == true)
                    SyncLogger.getSharedInstance().logInfo(TAG + " : isSDKRecordValid", "ForeignKey Constraints are satisfied");
            }
            //Step 2: Check if edit ForeignKey is applicable for this record or not
            List<Relationship> childRelList = metadata.getChildRelationships();
            if (childRelList != null && childRelList.size() > 0) {
                boolean isRecordAssociatedWithChildRecords = doExistingParentRecordHaveAssociatedChildRecords(updateRecordWithPKs, oldSDKRecord);
                if (!isRecordAssociatedWithChildRecords)
                    SyncLogger.getSharedInstance().logInfo(TAG + " : isSDKRecordValid",
                            "The given record don't have associated Child records.");
            }
            //Step 3: Check the deferred action history of the record
            if (!deferFromUpload && !checkIfRecordIsAlreadyDeferredFromUpload(updateRecordWithPKs)) {
                SyncLogger.getSharedInstance().logInfo(TAG+" : isSDKRecordValid", "Record doesnt have any previous deferred action history. Hence valid");
            }
        }
        return true;
    }

    // Throws if a foreign key of the record is updated while child records are still associated with it.
    private boolean doExistingParentRecordHaveAssociatedChildRecords(SDKObjectRecord updateRecord, SDKObjectRecord oldSDKRecord) throws OfflineObjectsException {
        SyncLogger.getSharedInstance().logTrace(TAG + " : doExistingParentRecordHaveAssociatedChildRecords", "Start.");
        ObjectMetadata metadata = updateRecord.getParentObject().getMetadata();
        //Step 2: Validate the record
        SyncLogger.getSharedInstance().logDebug(TAG + " : doExistingParentRecordHaveAssociatedChildRecords", "Validating SDK object record " + updateRecord.getData());

        List<Relationship> childRelationshipsList = metadata.getChildRelationships();
        SyncLogger.getSharedInstance().logInfo(TAG + " : doExistingParentRecordHaveAssociatedChildRecords", "child relationships count " + childRelationshipsList.size());
        LinkedHashSet<ObjectAttribute> recordSourceAttributes = null;
        ObjectMetadata childObjectMetadata = null;
        LinkedHashSet<ObjectAttribute> childObjectTargetAttributes = null;

        // Relationship direction decides which side is the child: for OneToMany the target object
        // holds the children, while for ManyToOne the roles are swapped and the source object
        // holds them.
        for (int i = 0; i < childRelationshipsList.size(); i++) {
            Relationship childRel = childRelationshipsList.get(i);
            if (childRel.getType() == RelationshipType.OneToMany) {
                childObjectMetadata = childRel.getTargetObject();
                childObjectTargetAttributes = childRel.getTargetAttributes();
                recordSourceAttributes = childRel.getSourceAttributes();
            } else if (childRel.getType() == RelationshipType.ManyToOne) {
                childObjectMetadata = childRel.getSourceObject();
                childObjectTargetAttributes = childRel.getSourceAttributes();
                recordSourceAttributes = childRel.getTargetAttributes();
            }
            // Child rows are queried only when this record's linking columns are being changed; an
            // update that leaves them alone needs no lookup.
            boolean foreignKeyValuesUpdated = areForeignKeyValuesUpdated(updateRecord, recordSourceAttributes);
            if (foreignKeyValuesUpdated) {
                // The lookup uses the old record, so it finds children that point at the values
                // currently stored, which are the ones the update would leave dangling.
                List<HashMap<String, Object>> existingChildRows = getRelatedRecordsForGivenRecord(oldSDKRecord,
                        childObjectMetadata, childObjectTargetAttributes, recordSourceAttributes);
                int listSize = existingChildRows.size();
                // Even one linked child row blocks the update with error 2302.
                if (listSize != 0) {
                    String errMsg = "This record has associated child records, updating foreign key column is not allowed. Related child object:" +
                            (childObjectMetadata!=null ? childObjectMetadata.getFullyQualifiedName() : "");
                    SyncLogger.getSharedInstance().logError(TAG + " : doExistingParentRecordHaveAssociatedChildRecords", errMsg);
                    throw new OfflineObjectsException(2302,
                            "OfflineObjectsError",
                            String.format("%s: %s", "Foreign key constraint violation error", errMsg));
                } else {
                    SyncLogger.getSharedInstance().logDebug(TAG + " : doExistingParentRecordHaveAssociatedChildRecords",
                            "The given record have no associated child records for child : " + (childObjectMetadata != null ? childObjectMetadata.getFullyQualifiedName() : ""));
                }
            }
        }
        // Every path that returns reaches this line, so the result is always false and violations
        // are reported only by throwing.
        return false;
    }

    private ArrayList<KNYPreparedStatement> buildPreparedStatements(SDKObjectRecord sdkRecord,
                                                                    Map<String, Object> options,
                                                                    List<HashMap<String, Object>> dbRecords)
            throws OfflineObjectsException {
        SyncLogger.getSharedInstance().logTrace(TAG + " : buildPreparedStatements", "Start.");

        // 32 is only an initial capacity; the list grows as rows add statements.
        ArrayList<KNYPreparedStatement> preparedStatements = new ArrayList<>(32);
        // Working copy: the per-row "primaryKeys" written while building original and history
        // statements must not reach the caller's options.
        Map<String, Object> optionsMap = new HashMap<>(options);
        // Built once, before any per-row keys are written, using the caller's criteria, so a
        // single UPDATE covers every matched row.
        KNYPreparedStatement preparedStatementForRecordUpdate = buildPreparedStatementForMainTable(sdkRecord, optionsMap);
        preparedStatements.add(preparedStatementForRecordUpdate);
        buildPreparedStatementsForOriginalAndHistory(sdkRecord, optionsMap, dbRecords, preparedStatements);

        return preparedStatements;
    }

    private KNYPreparedStatement buildPreparedStatementForMainTable(SDKObjectRecord sdkRecord,
                                                                    Map<String, Object> options)
            throws OfflineObjectsException {
        SyncLogger.getSharedInstance().logTrace(TAG + " : buildPreparedStatementForMainTable", "Start.");

        ObjectMetadata objectMetadata = sdkRecord.getParentObject().getMetadata();
        String mainTableName = objectMetadata.getFullyQualifiedName();
        return getUpdatePreparedStatement(sdkRecord, options, mainTableName);
    }

    private void buildPreparedStatementsForOriginalAndHistory(SDKObjectRecord sdkRecord,
                                                              Map<String, Object> options,
                                                              List<HashMap<String, Object>> dbRecords,
                                                              ArrayList<KNYPreparedStatement> preparedStatements)
            throws OfflineObjectsException {
        SyncLogger.getSharedInstance().logTrace(TAG + " : buildPreparedStatementsForOriginalAndHistory", "Start.");

        ObjectMetadata objectMetadata = sdkRecord.getParentObject().getMetadata();

        // A missing or null value becomes the string "null" and parses as false, so the loop then
        // derives keys from each stored row.
        boolean isUpdateByPrimaryKey = Boolean.valueOf(String.valueOf(options.get("isUpdateByPK")));
        for (HashMap<String, Object> oldRecord:dbRecords) {
            if (!isUpdateByPrimaryKey) {
                HashMap<String, Object> primaryKeyValues = getPrimaryKeyValuesFromDBRecord(objectMetadata, oldRecord);
                // Later statements for this row, such as PRIMARY_KEYS updates and history lookups,
                // read these keys from options.
                options.put("primaryKeys", primaryKeyValues);
            }
            Map<String, Object> dataMapForOriginalSDKObject = new HashMap<>(32);
            // The change type stored with the original-table entry is derived from the action code
            // of the incoming record.
            dataMapForOriginalSDKObject.put("konysyncchangetype", CommonUtils.getBaseORMActionFromRecordActionCode(sdkRecord.getAction().getActionCode()));

            List<Map<String, Object>> dataMaps = new ArrayList<>(4);
            // The original-table record is built from the row as it was before the update,
            // together with the change-type map.
            dataMaps.add(oldRecord);
            dataMaps.add(dataMapForOriginalSDKObject);

            KNYPreparedStatement updatePreparedStatementForOriginalTable;
            SDKObjectRecord originalSDKRecord = createSDKRecordFromDataMaps(dataMaps, sdkRecord.getParentObject());
            updatePreparedStatementForOriginalTable = buildPreparedStatementForOriginalTable(originalSDKRecord, options);
            // buildPreparedStatementForOriginalTable may return null, and then no original-table
            // statement is added for this row.
            if (updatePreparedStatementForOriginalTable != null) preparedStatements.add(updatePreparedStatementForOriginalTable);

            // History tracking is on unless the options explicitly set "trackChanges" to false.
            if (OptionsHelper.getOptionValueOrDefaultForGivenKey(options, "trackChanges", true)) {
                Map<String, Object> sdkRecordDataMapWithCommonMetaInformation = getCommonMetaInfo(sdkRecord, options);
                // The list is reused in this order: the stored row, then the new values, then the
                // common meta information.
                dataMaps.clear();
                dataMaps.add(oldRecord);
                dataMaps.add(sdkRecord.getData());
                dataMaps.add(sdkRecordDataMapWithCommonMetaInformation);
                SDKObjectRecord sdkRecordWithCommonMetaInformation = createSDKRecordFromDataMaps(dataMaps, sdkRecord.getParentObject());
                // The merged record gets the caller's action because
                // buildPreparedStatementForHistoryTable reads it to choose the change type.
                sdkRecordWithCommonMetaInformation.setAction(sdkRecord.getAction());
                preparedStatements.add(buildPreparedStatementForHistoryTable(sdkRecordWithCommonMetaInformation, options));
            }
        }
    }

    /**
     * Chooses between inserting a new history entry and updating an existing one. The choice
     * depends on how many entries match the intermediate-update where condition, on
     * "syncLatestObjectSnapshot" and on whether the record carries a hash sum.
     */
    @Override
    KNYPreparedStatement buildPreparedStatementForHistoryTable(SDKObjectRecord sdkRecord,
                                                               Map<String, Object> options)
            throws OfflineObjectsException {
        SyncLogger.getSharedInstance().logTrace(TAG + " : buildPreparedStatementForHistoryTable", "Start.");

        KNYPreparedStatement updatePreparedStatementForHistoryTable;

        ObjectMetadata objectMetadata = sdkRecord.getParentObject().getMetadata();
        String mainTableName = objectMetadata.getFullyQualifiedName();
        String historyTableName = CommonUtils.getSQLTableName(mainTableName, TableType.History);

        // For each binary attribute, the konyBlobId_ key is removed from the record's data map in
        // place, so those keys are not written to the history table.
        for (String key : sdkRecord.getParentObject().getMetadata().getBinaryAttributes().keySet()) {
            sdkRecord.getData().remove("konyBlobId_" + key);
        }

        // When intermediate updates are not tracked, the action is replaced by a do-not-track
        // variant, and a deferred update keeps its deferred status through
        // deferredAndDontTrackIntermediateUpdates.
        if (!OptionsHelper.getOptionValueOrDefaultForGivenKey(options, "trackIntermediateUpdates", true)) {
            if (sdkRecord.getAction().getActionCode() == SDKObjectRecordAction.deferredupdate.getActionCode()) {
                sdkRecord.setAction(SDKObjectRecordAction.deferredAndDontTrackIntermediateUpdates);
            } else {
                sdkRecord.setAction(SDKObjectRecordAction.dontTrackIntermediateUpdates);
            }
            // The record is rebuilt so its konysyncchangetype value matches the action chosen just
            // above.
            Map<String, Object> dataMapForOriginalSDKObject = new HashMap<>(32);
            dataMapForOriginalSDKObject.put("konysyncchangetype", sdkRecord.getAction().getActionCode());
            List<Map<String, Object>> dataMaps = new ArrayList<>(8);
            dataMaps.add(sdkRecord.getData());
            dataMaps.add(dataMapForOriginalSDKObject);
            sdkRecord = createSDKRecordFromDataMaps(dataMaps, sdkRecord.getParentObject());
        }

        //check how many records with track Intermediate update mentioned.
        int count = KSSyncDatabaseHelper.getNumberOfRecordsInTableByWhereClause(historyTableName, KSQueryGenerator.whereConditionToGetRecordWithTrackIntermediateUpdateSetToOff(options));

        if (count == 0) {
            if (options.containsKey("syncLatestObjectSnapshot")) {
                // The value must be a Boolean; the cast throws for other types.
                if ((boolean) options.get("syncLatestObjectSnapshot")) {
                    //if an entry with the primary keys exists and no hash sum is set, update that entry as a create.
                    String whereConditionToGetRecordsWithPrimaryKey = KSQueryGenerator.whereConditionToGetRecordWithPrimaryKey(options);
                    int numberOfRecordsPresent = KSSyncDatabaseHelper.getNumberOfRecordsInTableByWhereClause(historyTableName, whereConditionToGetRecordsWithPrimaryKey);
                    // A history entry that already exists for these primary keys while the record
                    // has no hash sum is overwritten and given a create change type, instead of
                    // receiving a second entry.
                    if (numberOfRecordsPresent > 0 && CommonUtils.isNullOrEmptyString((String) sdkRecord.getData().get("konysynchashsum"))) {
                        String whereConditionFromRawQuery = KSQueryGenerator.whereConditionToGetRecordFromHistoryTable(options);
                        Map<String, Object> optionsModified = new HashMap<>(options);
                        optionsModified.put("criteria", CRUDConstants.Criteria.WHERE_CONDITION_AS_A_STRING);
                        optionsModified.put("whereConditionAsAString", whereConditionFromRawQuery);
                        // "markForUpload" set to false turns the overwritten entry into a deferred
                        // create; when it is absent or true, it becomes a plain create.
                        if (options.containsKey("markForUpload") && !(boolean) options.get("markForUpload")) {
                            sdkRecord.getData().put("konysyncchangetype", SDKObjectRecordAction.deferredcreate.getActionCode());
                        } else {
                            sdkRecord.getData().put("konysyncchangetype", SDKObjectRecordAction.create.getActionCode());
                        }
                        // The modified copy points the update at the history entry selected by
                        // whereConditionToGetRecordFromHistoryTable, leaving the caller's criteria
                        // unchanged.
                        updatePreparedStatementForHistoryTable = getUpdatePreparedStatement(sdkRecord, optionsModified, historyTableName);
                    } else {
                        // When no such entry exists, or a hash sum is present, a new history row
                        // is inserted.
                        updatePreparedStatementForHistoryTable = getInsertPreparedStatement(sdkRecord, historyTableName);
                    }
                } else {
                    //add entry into history table.
                    updatePreparedStatementForHistoryTable = getInsertPreparedStatement(sdkRecord, historyTableName);
                }
            } else {
                //add entry into history table.
                updatePreparedStatementForHistoryTable = getInsertPreparedStatement(sdkRecord, historyTableName);
            }
        } else if (count == 1) {
            //alter the single entry in history table.
            Map<String, Object> optionsModified = new HashMap<String, Object>(options);
            // With exactly one matching entry, that entry is rewritten rather than a new one
            // added, so repeated updates collapse into a single history row.
            optionsModified.put("criteria", CRUDConstants.Criteria.WHERE_CONDITION_AS_A_STRING);

            String whereConditionFromRawQuery = KSQueryGenerator.whereConditionToGetRecordWithTrackIntermediateUpdateSetToOff(options);
            optionsModified.put("whereConditionAsAString", whereConditionFromRawQuery);

            updatePreparedStatementForHistoryTable = getUpdatePreparedStatement(sdkRecord, optionsModified, historyTableName);
        } else {
            String errorString = "Expected to have only one record with action type = 80 in history table.";
            SyncLogger.getSharedInstance().logTrace(TAG + " : buildPreparedStatementForHistoryTable", errorString);
            // Reported as error 2300 because the update branch can only target a single history
            // entry.
            throw new OfflineObjectsException(2300, "OfflineObjectsError",
                    String.format("%s: %s", "An error occurred in the ORM operation", errorString));
        }
        return updatePreparedStatementForHistoryTable;
    }

    //region getUpdatePreparedStatement
    private KNYPreparedStatement getUpdatePreparedStatement(SDKObjectRecord sdkRecord, Map<String, Object> options, String tableName) throws OfflineObjectsException {
        KNYPreparedStatement updatePreparedStatement = null;
        try {
            ObjectMetadata objectMetadata = sdkRecord.getParentObject().getMetadata();

            KNYBasePreparedStatementBuilder updatePreparedStatementBuilder = KNYPreparedStatementBuilderFactory.getPreparedStatementForTableName(tableName, KNYPreparedStatementBuilderType.KSPreparedStatementBuilderTypeUpdate);

            ArrayList<LinkedHashMap<String, Object>> updateColumnsList = CommonUtils.convertToOrderedKeyValuePairs(sdkRecord.getData(), objectMetadata);
            ArrayList<LinkedHashMap<String, Object>> whereColumnsList;

            Map<String, Object> whereConditionColumns = null;
            CRUDConstants.Criteria criteria = (CRUDConstants.Criteria) options.get("criteria");
            // Switching on a null "criteria" value throws NullPointerException, which is why the
            // criteria must already be set in options.
            switch (criteria) {
                case NONE:
                    // NONE adds no WHERE clause.
                    updatePreparedStatement = updatePreparedStatementBuilder.addUpdateColumnsMap(updateColumnsList).build();
                    break;

                case WHERE_CONDITION_AS_A_STRING:
                    Object rawWhereCondition = options.get("whereConditionAsAString");
                    // A missing condition stays null instead of becoming the text "null".
                    String rawWhereConditionString =(rawWhereCondition != null) ? String.valueOf(rawWhereCondition) : null;

                    updatePreparedStatement = updatePreparedStatementBuilder.addUpdateColumnsMap(updateColumnsList).addWhereConditionAsAString(rawWhereConditionString).build();
                    break;

                case PRIMARY_KEYS:
                    // In per-row loops these keys are the ones written for the current row, so the
                    // update targets only that row.
                    whereConditionColumns = (Map<String, Object>) options.get("primaryKeys");
                    whereColumnsList = CommonUtils.convertToOrderedKeyValuePairs(whereConditionColumns, objectMetadata);
                    updatePreparedStatement = updatePreparedStatementBuilder.addUpdateColumnsMap(updateColumnsList).addWhereConditionMap(whereColumnsList).build();
                    break;

                case WHERE_CONDITION_AS_A_MAP:
                    whereConditionColumns = (Map<String, Object>) options.get("whereCondition");
                    whereColumnsList = CommonUtils.convertToOrderedKeyValuePairs(whereConditionColumns, objectMetadata);
                    updatePreparedStatement = updatePreparedStatementBuilder.addUpdateColumnsMap(updateColumnsList).addWhereConditionMap(whereColumnsList).build();
                    break;

                // Any other criteria value builds nothing, and the method returns null.
                default:
                    break;
            }
        }catch (KNYDatabaseException knyDatabaseException){
            SyncLogger.getSharedInstance().logError(TAG + " : getUpdatePreparedStatement", "Error in building update prepared statement" + knyDatabaseException.getMessage());
                // The database exception is rethrown as an OfflineObjectsException that keeps its
                // error code, domain, message and cause.
                throw new OfflineObjectsException(knyDatabaseException.getErrorCode(), knyDatabaseException.getDomain(), knyDatabaseException.getMessage(), knyDatabaseException);
        }

        return updatePreparedStatement;
    }
    //endregion

    private static class SingletonHelper {
        /**
         * Created when SingletonHelper is first loaded, which happens on the first getInstance
         * call.
         */
        private static final KSUpdateORMManager INSTANCE = new KSUpdateORMManager();
    }

}
