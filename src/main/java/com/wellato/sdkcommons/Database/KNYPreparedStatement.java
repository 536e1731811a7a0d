/*
 * Holds SQL text and its bind values, listed in placeholder order; toString returns only the SQL,
 * so printing a statement leaves the values out.
 */
package com.wellato.sdkcommons.Database;

import java.util.List;

/**
 * An SQL statement with its bind values, in order.
 */
public class KNYPreparedStatement {
    private final String sql;
    private final List<Object> bindValues;

    public KNYPreparedStatement(String sql, List<Object> bindValues) {
        this.sql = sql;
        this.bindValues = bindValues;
    }

    public final String getSql() {
        return sql;
    }

    public final List<Object> getBindValues() {
        return bindValues;
    }

    @Override
    public String toString() {
        return sql;
    }
}
