/*
 * Stateless helpers used across the sync code: string and query checks, error maps for callbacks,
 * ordering of record values by metadata, table naming, comparing values by field type and mapping
 * record action codes to their plain action.
 */
package sync.kony.com.syncv2library.Android.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import sync.kony.com.syncv2library.Android.Constants.SDKObjectRecordAction;
import sync.kony.com.syncv2library.Android.Constants.TableType;
import sync.kony.com.syncv2library.Android.Exceptions.OfflineObjectsException;
import sync.kony.com.syncv2library.Android.GenericObject.KSSDKObjectService;
import sync.kony.com.syncv2library.Android.GenericObject.SDKObject;
import sync.kony.com.syncv2library.Android.Logger.SyncLogger;
import sync.kony.com.syncv2library.Android.ObjectModel.ObjectAttribute;
import sync.kony.com.syncv2library.Android.ObjectModel.ObjectMetadata;

/**
 * Shared helpers of the sync library.
 */
public final class CommonUtils {
    private CommonUtils() {
    }

    public static boolean isNullOrEmptyString(String value) {
        // A string of spaces is not empty here.
        return value == null || value.length() == 0;
    }

    public static void printMissingCallbackMsg(String tag, String msg) {
        SyncLogger.getSharedInstance().logWarning(tag, msg);
    }

    public static HashMap<String, Object> getUserInfo(KSSDKObjectService objectService, OfflineObjectsException exception) {
        // Each error map carries errorCode and errorMessage; the overloads add the service name,
        // and for an object also the object's name.
        HashMap<String, Object> userInfo = errorInfo(exception);
        userInfo.put("objectServiceName", objectService.getObjectServiceName());
        return userInfo;
    }

    public static HashMap<String, Object> getUserInfo(SDKObject object, OfflineObjectsException exception) {
        HashMap<String, Object> userInfo = errorInfo(exception);
        userInfo.put("objectServiceName", object.getObjectServiceName());
        userInfo.put("objectName", object.getName());
        return userInfo;
    }

    private static HashMap<String, Object> errorInfo(OfflineObjectsException exception) {
        HashMap<String, Object> userInfo = new HashMap<>(8);
        userInfo.put("errorCode", exception.getErrorCode());
        userInfo.put("errorMessage", exception.getMessage());
        return userInfo;
    }

    /**
     * @return false for an empty query (nothing is run); throws for anything but a SELECT
     */
    public static boolean validateSQLQueryString(String query) throws OfflineObjectsException {
        // A query of only whitespace counts as empty and is skipped with a warning rather than
        // rejected.
        if (isNullOrEmptyString(query) || query.trim().length() == 0) {
            SyncLogger.getSharedInstance().logWarning("CommonUtils", "The select query is null or empty");
            return false;
        }
        // Leading spaces are trimmed and the root locale keeps lowercasing the same on every
        // device, so "  Select *" passes while "UPDATE ..." throws 2304.
        if (!query.trim().toLowerCase(Locale.ROOT).startsWith("select")) {
            throw new OfflineObjectsException(2304, "OfflineObjectsError", String.format("%s: %s",
                    "Supplied options are invalid, common causes are incorrect property name or value or data types",
                    "only SELECT queries can be executed"));
        }
        return true;
    }

    /**
     * @return one single-entry map per key, the object's fields first in metadata order, then the other keys
     */
    public static ArrayList<LinkedHashMap<String, Object>> convertToOrderedKeyValuePairs(Map<String, Object> values, ObjectMetadata metadata) {
        ArrayList<LinkedHashMap<String, Object>> pairs = new ArrayList<>();
        if (values == null) {
            return pairs;
        }
        // Example: fields [id, name] and values {name: a, extra: 1, id: 5} give [{id: 5}, {name:
        // a}, {extra: 1}]; extra keys follow in the values map's own iteration order.
        for (String name : metadata.getAttributes().keySet()) {
            // This tests containsKey rather than checking for null, so a field sent with a null
            // value still gets its pair.
            if (values.containsKey(name)) {
                pairs.add(pair(name, values.get(name)));
            }
        }
        for (Map.Entry<String, Object> entry : values.entrySet()) {
            if (!metadata.getAttributes().containsKey(entry.getKey())) {
                pairs.add(pair(entry.getKey(), entry.getValue()));
            }
        }
        return pairs;
    }

    private static LinkedHashMap<String, Object> pair(String key, Object value) {
        LinkedHashMap<String, Object> pair = new LinkedHashMap<>(2);
        pair.put(key, value);
        return pair;
    }

    public static String getKeyNamesFromKeyValueMap(Map map) {
        // Example: keys a and b give "a, b", and a null map gives an empty string.
        return map == null ? "" : String.join(", ", map.keySet());
    }

    public static String getSQLTableName(String fullyQualifiedName, TableType tableType) {
        // For svc.obj, History gives svc.obj_HISTORY, Original gives svc.obj_ORIGINAL, and every
        // other type gives the main table svc.obj.
        switch (tableType) {
            case History:
                return fullyQualifiedName + "_HISTORY";
            case Original:
                return fullyQualifiedName + "_ORIGINAL";
            default:
                return fullyQualifiedName;
        }
    }

    /**
     * Compares a value sent by the caller with a stored one, by the field's data type.
     */
    public static boolean compareValues(ObjectAttribute attribute, Object sent, Object stored) {
        if (sent == null || stored == null) {
            // Two nulls match; a null against a value does not.
            return sent == stored;
        }
        if (sent instanceof Number && stored instanceof Number) {
            // Integer fields compare as long, so Integer 5 matches Long 5; other numeric fields
            // compare as double.
            return "integer".equals(attribute.getType())
                    ? ((Number) sent).longValue() == ((Number) stored).longValue()
                    : ((Number) sent).doubleValue() == ((Number) stored).doubleValue();
        }
        // Mixed types fall back to text, so the string "5" matches the number 5.
        return String.valueOf(sent).equals(String.valueOf(stored));
    }

    /**
     * @return the code of the plain action (create, update or delete) behind a record action code
     */
    public static int getBaseORMActionFromRecordActionCode(int actionCode) {
        if (actionCode == SDKObjectRecordAction.create.getActionCode() || actionCode == SDKObjectRecordAction.deferredcreate.getActionCode()) {
            return SDKObjectRecordAction.create.getActionCode();
        }
        if (actionCode == SDKObjectRecordAction.delete.getActionCode() || actionCode == SDKObjectRecordAction.deferreddelete.getActionCode()) {
            return SDKObjectRecordAction.delete.getActionCode();
        }
        // Any other code, deferred update and unknown codes included, is treated as an update.
        return SDKObjectRecordAction.update.getActionCode();
    }
}
