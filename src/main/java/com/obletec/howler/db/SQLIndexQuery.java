/*
 * Builds a CREATE INDEX IF NOT EXISTS statement over the added columns, in the order added; it is
 * not an SQLQuery and binds no values.
 */
package com.obletec.howler.db;

import com.google.common.base.Joiner;

import java.util.ArrayList;
import java.util.List;

public class SQLIndexQuery {
    private final String table;
    private final String indexName;
    private final List<String> columns = new ArrayList<>();

    public SQLIndexQuery(String table, String indexName) {
        this.table = table;
        this.indexName = indexName;
    }

    public SQLIndexQuery addColumn(String column) {
        columns.add(column);
        return this;
    }

    public String toSQL() {
        // Example: table t, index i, columns a and b give "CREATE INDEX IF NOT EXISTS i ON t (a,
        // b);".
        return "CREATE INDEX IF NOT EXISTS " + indexName + " ON " + table + " (" + Joiner.on(", ").join(columns) + ");";
    }
}
