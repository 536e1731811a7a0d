package sync.kony.com.syncv2library.Android.ObjectModel;

import java.util.List;

/**
 * The primary key of an object: its field names, in order.
 */
public class PrimaryKey {
    private final List<String> primaryKeyNames;

    public PrimaryKey(List<String> primaryKeyNames) {
        this.primaryKeyNames = primaryKeyNames;
    }

    public final List<String> getPrimaryKeyNamesList() {
        return primaryKeyNames;
    }
}
