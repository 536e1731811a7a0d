package com.wellato.sdkcommons.Database.QueryBuilder;

/**
 * Hands out a statement builder for a table and a statement type.
 */
public final class KNYPreparedStatementBuilderFactory {
    private KNYPreparedStatementBuilderFactory() {
    }

    public static KNYBasePreparedStatementBuilder getPreparedStatementForTableName(String tableName, KNYPreparedStatementBuilderType type) {
        return new KNYBasePreparedStatementBuilder(tableName, type);
    }
}
