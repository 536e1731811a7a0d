/*
 * Deletes an object's matching records and records each deletion for later upload. perform
 * validates the change-tracking and criteria options. Unless validation is skipped, it checks
 * either the primary keys or the other options, and for a delete that is not deferred it passes
 * each matching row to checkIfRecordIsAlreadyDeferredFromUpload. performDBOperation then reads the
 * matching Main rows again. For each row it queues a snapshot into the Original table, a History
 * entry when tracking is on, and the Main-table delete, then runs them all in one transaction.
 */
package sync.kony.com.syncv2library.Android.ORMManager;

import com.wellato.sdkcommons.Database.KNYPreparedStatement;
import com.wellato.sdkcommons.Database.QueryBuilder.KNYPreparedStatementBuilderFactory;
import com.wellato.sdkcommons.Database.QueryBuilder.KNYPreparedStatementBuilderType;
import com.wellato.sdkcommons.Exceptions.KNYDatabaseException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import sync.kony.com.syncv2library.Android.Database.KSSyncDatabaseHelper;
import sync.kony.com.syncv2library.Android.Exceptions.OfflineObjectsException;
import sync.kony.com.syncv2library.Android.GenericObject.SDKObjectRecord;
import sync.kony.com.syncv2library.Android.Logger.SyncLogger;
import sync.kony.com.syncv2library.Android.ObjectModel.ObjectMetadata;
import sync.kony.com.syncv2library.Android.Utils.CommonUtils;
import sync.kony.com.syncv2library.Android.Utils.OptionsHelper;

/**
 * Deletes the records that match the criteria in the options ("isDeleteByPK" tells whether the primary keys
 * must be given), keeping each one's snapshot in _ORIGINAL and its delete in _HISTORY. Gives true.
 */
public class KSDeleteORMManager extends KSBaseORMManager {
    private final String TAG = KSDeleteORMManager.class.getName();

    /**
     * Private, so the holder class below is the only place the instance is created.
     */
    private KSDeleteORMManager() {
    }

    public static KSDeleteORMManager getInstance() {
        // Holder-class idiom: the instance is created on the first getInstance call, once, under
        // the JVM's class-initialization rules.
        return SingletonHelper.INSTANCE;
    }

    @Override
    public Object perform(SDKObjectRecord record, Map<String, Object> options) throws OfflineObjectsException {
        SyncLogger.getSharedInstance().logTrace(TAG + " : perform", "Start.");
        areChangeTrackingOptionsValid(options);
        // The options map is changed in place here, before either read of the Main table, both of
        // which receive this same map.
        setCriteriaInOptions(options);
        boolean deferFromUpload = isSDKRecordToBeDeferredFromUpload(options);
        List<HashMap<String, Object>> dbRecords = null;
        // When validation is skipped, the deferral check is skipped too, and only the marking and
        // the delete run.
        if (!OptionsHelper.skipValidation(options)) {
            // The cast needs "isDeleteByPK" to be present as a Boolean; a missing entry fails with
            // a NullPointerException on unboxing.
            if ((boolean) options.get("isDeleteByPK")) {
                OptionsHelper.arePrimaryKeysSentInOptionsValid(options);
            } else {
                areOptionsValid(options);
            }
            // These rows are read only for the check; performDBOperation reads them again itself.
            dbRecords = getExistingRecordsFromMainTable(record, options);
            for (HashMap<String, Object> dbRecord : dbRecords) {
                if (!deferFromUpload) {
                    checkIfRecordIsAlreadyDeferredFromUpload(new SDKObjectRecord(
                            getPrimaryKeyValuesFromDBRecord(record.getParentObject().getMetadata(), dbRecord), record.getParentObject()));
                }
            }
        }
        // The record is marked before performDBOperation, which copies record.getAction() into
        // each History entry.
        if (deferFromUpload) {
            markSDKRecordAsDeferredFromUpload(record);
        }
        return performDBOperation(record, options);
    }

    @Override
    protected Object performDBOperation(SDKObjectRecord record, Map<String, Object> options) throws OfflineObjectsException {
        ObjectMetadata metadata = record.getParentObject().getMetadata();
        List<HashMap<String, Object>> dbRecords = getExistingRecordsFromMainTable(record, options);
        ArrayList<KNYPreparedStatement> statements = new ArrayList<>();
        // One copy of the options is reused, with "primaryKeys" overwritten for each row. The
        // builders always see the current row's keys, and the caller's map is not touched.
        Map<String, Object> rowOptions = new HashMap<>(options);
        for (HashMap<String, Object> dbRecord : dbRecords) {
            HashMap<String, Object> primaryKeys = getPrimaryKeyValuesFromDBRecord(metadata, dbRecord);
            rowOptions.put("primaryKeys", primaryKeys);

            HashMap<String, Object> changeType = new HashMap<>(2);
            // The snapshot's change type is the record's action code mapped to its base ORM
            // action.
            changeType.put("konysyncchangetype", CommonUtils.getBaseORMActionFromRecordActionCode(record.getAction().getActionCode()));
            List<Map<String, Object>> dataMaps = new ArrayList<>(2);
            dataMaps.add(dbRecord);
            dataMaps.add(changeType);
            statements.add(buildPreparedStatementForOriginalTable(createSDKRecordFromDataMaps(dataMaps, record.getParentObject()), rowOptions));

            // trackChanges defaults to true. When it is false, the row is deleted with no History
            // entry, but the snapshot is still written.
            if (OptionsHelper.getOptionValueOrDefaultForGivenKey(options, "trackChanges", true)) {
                // Slot 1 changes from the change-type map to the common meta info, so the History
                // row is the deleted data plus that meta info.
                dataMaps.set(1, getCommonMetaInfo(record, rowOptions));
                SDKObjectRecord historyRecord = createSDKRecordFromDataMaps(dataMaps, record.getParentObject());
                historyRecord.setAction(record.getAction());
                statements.add(buildPreparedStatementForHistoryTable(historyRecord, rowOptions));
            }
            try {
                // The delete targets the fully qualified name and this row's own primary keys, so
                // only this row is removed.
                statements.add(KNYPreparedStatementBuilderFactory.getPreparedStatementForTableName(metadata.getFullyQualifiedName(),
                        KNYPreparedStatementBuilderType.KSPreparedStatementBuilderTypeDelete)
                        .addWhereConditionMap(CommonUtils.convertToOrderedKeyValuePairs(primaryKeys, metadata)).build());
            } catch (KNYDatabaseException e) {
                throw new OfflineObjectsException(e.getErrorCode(), e.getDomain(), e.getMessage(), e);
            }
        }
        // Nothing is written until this point, so a builder error above leaves the tables
        // unchanged. With no matching rows, an empty list is run and true is still returned.
        KSSyncDatabaseHelper.executePreparedStatementsAsTransaction(statements);
        return true;
    }

    private static class SingletonHelper {
        private static final KSDeleteORMManager INSTANCE = new KSDeleteORMManager();
    }
}
