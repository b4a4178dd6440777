package com.obletec.howler.db;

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
        StringBuilder sql = new StringBuilder("CREATE INDEX IF NOT EXISTS ").append(indexName)
                .append(" ON ").append(table).append(" (");
        for (int i = 0; i < columns.size(); i++) {
            sql.append(i == 0 ? "" : ", ").append(columns.get(i));
        }
        return sql.append(");").toString();
    }
}
