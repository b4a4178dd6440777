package com.obletec.howler.db;

import com.obletec.howler.db.column.Column;

import java.util.ArrayList;
import java.util.List;

public class SQLInsertQuery extends SQLQuery {
    private final String table;
    private final List<Column> columns = new ArrayList<>();

    SQLInsertQuery(String table) {
        this.table = table;
    }

    public SQLInsertQuery addColumnValue(Column column) {
        columns.add(column);
        return this;
    }

    @Override
    public String toSQL() {
        StringBuilder names = new StringBuilder();
        StringBuilder values = new StringBuilder();
        for (Column column : columns) {
            if (names.length() > 0) {
                names.append(", ");
                values.append(", ");
            }
            names.append(column.getName());
            values.append('?');
        }
        return "INSERT INTO " + table + " (" + names + ") VALUES (" + values + ");";
    }

    @Override
    public void bind(SQLBinder binder) throws Exception {
        for (Column column : columns) {
            column.bind(binder);
        }
    }
}
