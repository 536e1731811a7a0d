/*
 * Interprets and checks caller options before record and sync operations run. The Boolean readers
 * fall back to a default or report whether a flag is present. The primary key checks run the
 * presence test first and then the per-key test, and the field check throws coded
 * OfflineObjectsException errors.
 */
package sync.kony.com.syncv2library.Android.Utils;

import java.util.Map;

import sync.kony.com.syncv2library.Android.Constants.StatsOptionsConstants;
import sync.kony.com.syncv2library.Android.Exceptions.OfflineObjectsException;
import sync.kony.com.syncv2library.Android.ObjectModel.ObjectAttribute;
import sync.kony.com.syncv2library.Android.ObjectModel.ObjectMetadata;

/**
 * Reads and checks the options of the record and sync operations.
 */
public final class OptionsHelper {
    private static final String INVALID_OPTIONS = "Supplied options are invalid, common causes are incorrect property name or value or data types";

    private OptionsHelper() {
    }

    public static boolean shouldSendSyncStatsInResponse(Map options) {
        // The value goes through toString, so Boolean true, "TRUE" and "summary" all ask for
        // stats; any other value does not.
        return options != null && options.get("getSyncStats") != null
                && sendSyncStatsInResponse(options.get("getSyncStats").toString()) != StatsOptionsConstants.FALSE;
    }

    public static StatsOptionsConstants sendSyncStatsInResponse(String value) {
        // Case is ignored; null or any other text maps to FALSE.
        if ("true".equalsIgnoreCase(value)) {
            return StatsOptionsConstants.TRUE;
        }
        return "summary".equalsIgnoreCase(value) ? StatsOptionsConstants.SUMMARY : StatsOptionsConstants.FALSE;
    }

    /**
     * Checks that the sent primary keys have values and, when the options carry the metadata, are key fields.
     */
    public static boolean arePrimaryKeysValid(Map options) throws OfflineObjectsException {
        // The options must hold a Map under primaryKeys; metadata is optional, and when it is
        // absent any key name is accepted.
        Map<?, ?> primaryKeys = (Map<?, ?>) options.get("primaryKeys");
        ObjectMetadata metadata = (ObjectMetadata) options.get("metadata");
        for (Map.Entry<?, ?> key : primaryKeys.entrySet()) {
            // The name is checked before the value, so an unknown key with a null value reports
            // 2310, not 2305.
            if (metadata != null && !metadata.getPrimaryKey().getPrimaryKeyNamesList().contains(key.getKey())) {
                throw new OfflineObjectsException(2310, "OfflineObjectsError",
                        String.format("%s: %s", "Invalid field or property found in the ORM input", key.getKey()));
            }
            if (key.getValue() == null) {
                throw new OfflineObjectsException(2305, "OfflineObjectsError", "Primary key values cannot be null or empty");
            }
        }
        return true;
    }

    /**
     * Checks that the options name every primary key of the object, with values.
     */
    public static boolean arePrimaryKeysSentInOptionsValid(Map options) throws OfflineObjectsException {
        Object primaryKeys = options.get("primaryKeys");
        ObjectMetadata metadata = (ObjectMetadata) options.get("metadata");
        // Example: with key fields [id, region], {id: 1} fails here with 2305, while {id: 1,
        // region: x, foo: 2} passes here and then fails with 2310 for foo.
        if (!(primaryKeys instanceof Map) || ((Map) primaryKeys).isEmpty()
                || (metadata != null && !((Map) primaryKeys).keySet().containsAll(metadata.getPrimaryKey().getPrimaryKeyNamesList()))) {
            throw new OfflineObjectsException(2305, "OfflineObjectsError", "Primary key values cannot be null or empty");
        }
        return arePrimaryKeysValid(options);
    }

    /**
     * Throws when the value does not fit the field's data type.
     */
    public static void isValidAttribute(ObjectAttribute attribute, Object value) throws OfflineObjectsException {
        boolean valid;
        switch (attribute.getType()) {
            case "integer":
                // A whole-valued number passes even as a Double: 3.0 is accepted, 3.5 is not.
                valid = value instanceof Number && ((Number) value).doubleValue() == Math.rint(((Number) value).doubleValue());
                break;
            case "number":
                valid = value instanceof Number;
                break;
            default:
                // Every other type name needs a String value; a null value fails every branch and
                // throws 2309.
                valid = value instanceof String;
                break;
        }
        if (!valid) {
            throw new OfflineObjectsException(2309, "OfflineObjectsError", String.format("%s: %s",
                    "Invalid data type of field or property in the ORM input", attribute.getName() + " expects " + attribute.getType()));
        }
    }

    public static boolean isValidBoolTypeOption(Map options, String key) throws OfflineObjectsException {
        if (options == null || !options.containsKey(key)) {
            return false;
        }
        // Returns true for a Boolean false as well: the result tells whether a valid flag is
        // present, not what its value is.
        if (!(options.get(key) instanceof Boolean)) {
            throw new OfflineObjectsException(2304, "OfflineObjectsError", String.format("%s: %s", INVALID_OPTIONS, key + " should be a boolean"));
        }
        return true;
    }

    public static boolean getOptionValueOrDefaultForGivenKey(Map options, String key, boolean defaultValue) {
        Object value = options == null ? null : options.get(key);
        // Only a real Boolean counts; the string "true" yields the default.
        return value instanceof Boolean ? (Boolean) value : defaultValue;
    }

    public static boolean isOptionsContainsPrimaryKeys(Map options) {
        return options != null && options.get("primaryKeys") instanceof Map && !((Map) options.get("primaryKeys")).isEmpty();
    }

    public static boolean skipValidation(Map options) {
        return getOptionValueOrDefaultForGivenKey(options, "skipValidation", false);
    }
}
