/*
 * Statement kinds; the builder writes SELECT, INSERT, UPDATE or DELETE for each.
 */
package com.wellato.sdkcommons.Database.QueryBuilder;

public enum KNYPreparedStatementBuilderType {
    KSPreparedStatementBuilderTypeRead,
    KSPreparedStatementBuilderTypeCreate,
    KSPreparedStatementBuilderTypeUpdate,
    KSPreparedStatementBuilderTypeDelete
}
