/*
 * Turns a table name, a statement type and column maps into SQL with '?' placeholders plus the
 * bind list that fills them. The add methods only collect entries; build writes the statement for
 * the type, adding SET or INSERT values before WHERE values so the bind list follows the
 * placeholders left to right. Read, Update and Delete get a WHERE clause from the collected
 * conditions; Insert ignores them. Table and column names are wrapped in square brackets.
 */
package com.wellato.sdkcommons.Database.QueryBuilder;

import com.wellato.sdkcommons.Database.KNYPreparedStatement;
import com.wellato.sdkcommons.Database.KNYSelectPreparedStatement;
import com.wellato.sdkcommons.Exceptions.KNYDatabaseException;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Builds a SELECT, INSERT, UPDATE or DELETE on one table. Values go in as bind parameters; each map in the
 * lists holds column-value pairs, in order. A where condition given as a string is ANDed as it is.
 */
public class KNYBasePreparedStatementBuilder {
    private final String tableName;
    private final KNYPreparedStatementBuilderType type;
    /**
     * Entries from every map added, in call order and then map order; duplicate keys are kept, not
     * merged.
     */
    private final List<Map.Entry<String, Object>> whereColumns = new ArrayList<>();
    private final List<Map.Entry<String, Object>> valueColumns = new ArrayList<>();
    /**
     * Only the last string given is kept; null or blank means no extra condition.
     */
    private String whereConditionString;

    KNYBasePreparedStatementBuilder(String tableName, KNYPreparedStatementBuilderType type) {
        this.tableName = tableName;
        this.type = type;
    }

    public final KNYBasePreparedStatementBuilder addWhereConditionMap(ArrayList<LinkedHashMap<String, Object>> columns) {
        addAll(whereColumns, columns);
        return this;
    }

    public final KNYBasePreparedStatementBuilder addWhereConditionAsAString(String whereCondition) {
        whereConditionString = whereCondition;
        return this;
    }

    public final KNYBasePreparedStatementBuilder addUpdateColumnsMap(ArrayList<LinkedHashMap<String, Object>> columns) {
        addAll(valueColumns, columns);
        return this;
    }

    public final KNYBasePreparedStatementBuilder addInsertValuesMap(ArrayList<LinkedHashMap<String, Object>> columns) {
        addAll(valueColumns, columns);
        return this;
    }

    public final KNYPreparedStatement build() throws KNYDatabaseException {
        List<Object> values = new ArrayList<>();
        StringBuilder sql = new StringBuilder();
        switch (type) {
            case KSPreparedStatementBuilderTypeRead:
                sql.append("SELECT * FROM [").append(tableName).append(']');
                break;
            case KSPreparedStatementBuilderTypeDelete:
                sql.append("DELETE FROM [").append(tableName).append(']');
                break;
            case KSPreparedStatementBuilderTypeCreate:
                // Insert and Update fail with error 2000 when no value columns were added.
                requireValues();
                StringBuilder marks = new StringBuilder();
                sql.append("INSERT INTO [").append(tableName).append("] (");
                for (Map.Entry<String, Object> column : valueColumns) {
                    // values is empty only before the first column, so it serves as the first-item
                    // test for commas; e.g. {a:1, b:2} gives "INSERT INTO [T] ([a], [b]) VALUES
                    // (?, ?)" with values [1, 2].
                    sql.append(values.isEmpty() ? "[" : ", [").append(column.getKey()).append(']');
                    marks.append(values.isEmpty() ? "?" : ", ?");
                    values.add(column.getValue());
                }
                // Returns here, so where conditions never reach an INSERT.
                return new KNYPreparedStatement(sql.append(") VALUES (").append(marks).append(')').toString(), values);
            // Update, and any type not matched above, takes this branch.
            default:
                requireValues();
                sql.append("UPDATE [").append(tableName).append("] SET ");
                for (Map.Entry<String, Object> column : valueColumns) {
                    sql.append(values.isEmpty() ? "[" : ", [").append(column.getKey()).append("] = ?");
                    values.add(column.getValue());
                }
                break;
        }
        // Where values follow the SET values; e.g. SET {name:'x'} and where {id:5} give "UPDATE
        // [T] SET [name] = ? WHERE [id] = ?" with values ['x', 5].
        String where = whereClause(values);
        if (where.length() > 0) {
            sql.append(" WHERE ").append(where);
        }
        String text = sql.toString();
        // Only Read yields the SELECT subclass; Delete and Update use the base type.
        return type == KNYPreparedStatementBuilderType.KSPreparedStatementBuilderTypeRead
                ? new KNYSelectPreparedStatement(text, values) : new KNYPreparedStatement(text, values);
    }

    private String whereClause(List<Object> values) {
        StringBuilder where = new StringBuilder();
        for (Map.Entry<String, Object> column : whereColumns) {
            if (where.length() > 0) {
                where.append(" AND ");
            }
            where.append('[').append(column.getKey()).append(']');
            // A null value becomes IS NULL with no bind value, since "= NULL" matches no row in
            // SQL; e.g. {id:5, deleted:null} gives "[id] = ? AND [deleted] IS NULL" and binds only
            // 5.
            if (column.getValue() == null) {
                where.append(" IS NULL");
            } else {
                where.append(" = ?");
                values.add(column.getValue());
            }
        }
        // The raw string goes in parentheses so its own OR terms cannot mix with the ANDed column
        // conditions.
        if (whereConditionString != null && whereConditionString.trim().length() > 0) {
            where.append(where.length() > 0 ? " AND (" : "(").append(whereConditionString).append(')');
        }
        return where.toString();
    }

    private void requireValues() throws KNYDatabaseException {
        if (valueColumns.isEmpty()) {
            throw new KNYDatabaseException(2000, "DatabaseError", "No column values given for table " + tableName);
        }
    }

    private static void addAll(List<Map.Entry<String, Object>> target, ArrayList<LinkedHashMap<String, Object>> columns) {
        if (columns != null) {
            for (LinkedHashMap<String, Object> map : columns) {
                target.addAll(map.entrySet());
            }
        }
    }
}
