/*
 * Builds a parameterised INSERT: each added column gives its name to the column list and one "?"
 * to VALUES, and bind then passes the columns' values in that same order.
 */
package com.obletec.howler.db;

import com.google.common.base.Joiner;
import com.obletec.howler.db.column.Column;

import java.util.ArrayList;
import java.util.Collections;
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
        List<String> names = new ArrayList<>();
        for (Column column : columns) {
            names.add(column.getName());
        }
        // Example: columns a and b give "INSERT INTO t (a, b) VALUES (?, ?);".
        return "INSERT INTO " + table + " (" + Joiner.on(", ").join(names) + ") VALUES ("
                + Joiner.on(", ").join(Collections.nCopies(columns.size(), "?")) + ");";
    }

    @Override
    public void bind(SQLBinder binder) throws Exception {
        // Each column binds its own value with its typed bind call, walking the list in the order
        // toSQL wrote the names.
        for (Column column : columns) {
            column.bind(binder);
        }
    }
}
