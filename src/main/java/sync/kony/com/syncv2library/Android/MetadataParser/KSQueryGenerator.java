/*
 * Builds SQL text: a select on a history table, and where clauses that match records by
 * primary-key values and change-type codes. The primary-key conditions come from
 * buildWhereConditionForColumnsWithDataAndJoinType, which turns a column map into bracket-quoted
 * column tests joined by a given word. Numbers are written as they are; other values are escaped
 * as SQL string literals.
 */
package sync.kony.com.syncv2library.Android.MetadataParser;

import android.database.DatabaseUtils;

import java.util.Map;

import sync.kony.com.syncv2library.Android.Constants.SDKObjectRecordAction;

/**
 * Builds the where conditions the ORM layer passes around as text. Values are written as SQL literals
 * (strings escaped), since these conditions travel as strings.
 */
public final class KSQueryGenerator {
    private KSQueryGenerator() {
    }

    /**
     * @return the rows of a history table matching the condition, the latest replay sequence number first
     */
    public static String getQueryForGettingTheRecordsInATable(String tableName, String whereCondition) {
        // A null or empty condition drops the WHERE clause entirely. Rows come newest change
        // first.
        return "SELECT * FROM [" + tableName + "]" + (whereCondition == null || whereCondition.length() == 0 ? "" : " WHERE " + whereCondition)
                + " ORDER BY replaysequencenumber DESC";
    }

    public static String whereConditionToGetRecordWithTrackIntermediateUpdateSetToOff(Map options) {
        String primaryKeys = whereConditionToGetRecordWithPrimaryKey(options);
        String codes = "konysyncchangetype IN (" + SDKObjectRecordAction.dontTrackIntermediateUpdates.getActionCode() + ", "
                + SDKObjectRecordAction.deferredAndDontTrackIntermediateUpdates.getActionCode() + ")";
        // With no primary keys, only the change-type test remains, which matches every such row of
        // the table.
        return primaryKeys.length() == 0 ? codes : primaryKeys + " AND " + codes;
    }

    public static String whereConditionToGetRecordFromHistoryTable(Map options) {
        return whereConditionToGetRecordWithPrimaryKey(options);
    }

    @SuppressWarnings("unchecked")
    public static String whereConditionToGetRecordWithPrimaryKey(Map options) {
        Object primaryKeys = options == null ? null : options.get("primaryKeys");
        // When there is no primaryKeys map, the result is the empty string rather than null.
        return primaryKeys instanceof Map ? buildWhereConditionForColumnsWithDataAndJoinType((Map<String, Object>) primaryKeys, "AND") : "";
    }

    /**
     * Example: a map of id 5 and name O'Hara joined by AND gives [id] = 5 AND [name] = 'O''Hara'.
     * A null value gives [col] IS NULL. Terms follow the map's iteration order, and an empty map
     * gives the empty string.
     */
    public static String buildWhereConditionForColumnsWithDataAndJoinType(Map<String, Object> columns, String joinType) {
        StringBuilder where = new StringBuilder();
        for (Map.Entry<String, Object> column : columns.entrySet()) {
            if (where.length() > 0) {
                where.append(' ').append(joinType).append(' ');
            }
            Object value = column.getValue();
            where.append('[').append(column.getKey()).append(']').append(value == null ? " IS NULL"
                    : " = " + (value instanceof Number ? value.toString() : DatabaseUtils.sqlEscapeString(value.toString())));
        }
        return where.toString();
    }
}
