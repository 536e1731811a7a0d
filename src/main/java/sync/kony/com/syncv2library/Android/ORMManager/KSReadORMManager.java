/*
 * Serves one read request: perform copies the options, adds the criteria, validates them unless
 * the caller opted out, then passes the object's metadata and main table name to the inherited
 * record query. All callers share one instance, which is built the first time getInstance is
 * called.
 */
package sync.kony.com.syncv2library.Android.ORMManager;

import java.util.HashMap;
import java.util.Map;

import sync.kony.com.syncv2library.Android.Exceptions.OfflineObjectsException;
import sync.kony.com.syncv2library.Android.GenericObject.SDKObjectRecord;
import sync.kony.com.syncv2library.Android.Logger.SyncLogger;
import sync.kony.com.syncv2library.Android.Utils.OptionsHelper;

/**
 * Reads the records of an object's main table that match the criteria in the options (all when none).
 */
public class KSReadORMManager extends KSBaseORMManager {
    private final String TAG = KSReadORMManager.class.getName();

    private KSReadORMManager() {
    }

    public static KSReadORMManager getInstance() {
        return SingletonHelper.INSTANCE;
    }

    @Override
    public Object perform(SDKObjectRecord record, Map<String, Object> options) throws OfflineObjectsException {
        SyncLogger.getSharedInstance().logTrace(TAG + " : perform", "Start.");
        // Working on a copy keeps entries added below out of the caller's map; a null options map
        // throws here.
        Map<String, Object> readOptions = new HashMap<>(options);
        setCriteriaInOptions(readOptions);
        // Only a Boolean true under skipValidation skips the check, and the criteria are set first
        // so that validation sees them.
        if (!OptionsHelper.skipValidation(readOptions)) {
            areOptionsValid(readOptions);
        }
        return performDBOperation(record, readOptions);
    }

    @Override
    protected Object performDBOperation(SDKObjectRecord record, Map<String, Object> options) throws OfflineObjectsException {
        return getRecordsByCriteria(options, record.getParentObject().getMetadata(),
                record.getParentObject().getMetadata().getFullyQualifiedName());
    }

    private static class SingletonHelper {
        private static final KSReadORMManager INSTANCE = new KSReadORMManager();
    }
}
