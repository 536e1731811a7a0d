package com.wellato.sdkcommons.Database;

import java.util.List;

/**
 * A SELECT statement with its bind values.
 */
public class KNYSelectPreparedStatement extends KNYPreparedStatement {
    public KNYSelectPreparedStatement(String sql, List<Object> bindValues) {
        super(sql, bindValues);
    }
}
