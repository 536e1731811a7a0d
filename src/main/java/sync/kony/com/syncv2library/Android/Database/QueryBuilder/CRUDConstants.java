/*
 * Ways a request can select records: by keys, map, string or none.
 */
package sync.kony.com.syncv2library.Android.Database.QueryBuilder;

public final class CRUDConstants {
    private CRUDConstants() {
    }

    public enum Criteria {
        PRIMARY_KEYS, WHERE_CONDITION_AS_A_MAP, WHERE_CONDITION_AS_A_STRING, NONE
    }
}
