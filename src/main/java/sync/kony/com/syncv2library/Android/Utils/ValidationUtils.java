/*
 * Checks whether a record leaves every foreign key field of a relationship empty.
 */
package sync.kony.com.syncv2library.Android.Utils;

import java.util.LinkedHashSet;

import sync.kony.com.syncv2library.Android.GenericObject.SDKObjectRecord;
import sync.kony.com.syncv2library.Android.ObjectModel.ObjectAttribute;

public final class ValidationUtils {
    private ValidationUtils() {
    }

    /**
     * @return true when every foreign key field is nullable and the record holds no value for it
     */
    public static boolean areAllForeignKeySourceObjectAttributeTypesNullableAndValuesNull(LinkedHashSet<ObjectAttribute> attributes,
                                                                                         SDKObjectRecord record) {
        // A null or empty set counts as all empty.
        if (attributes == null) {
            return true;
        }
        for (ObjectAttribute attribute : attributes) {
            // Example: a nullable field with no value passes; a non-nullable field fails even when
            // its value is null.
            if (!attribute.isNullable() || record.objectForKey(attribute.getName()) != null) {
                return false;
            }
        }
        return true;
    }
}
