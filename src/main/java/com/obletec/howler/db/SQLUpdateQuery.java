/*
 * Builds a parameterised UPDATE: each added column becomes "name = ?" in SET, and an optional
 * single condition becomes WHERE. Without a condition the statement has no WHERE and so applies to
 * every row of the table.
 */
package com.obletec.howler.db;

import com.google.common.base.Joiner;
import com.obletec.howler.db.column.Column;
import com.obletec.howler.db.condition.Condition;

import java.util.ArrayList;
import java.util.List;

/**
 * The SET values are bound before the condition, whichever was given first.
 */
public class SQLUpdateQuery extends SQLQuery {
    private final String table;
    private final List<Column> columns = new ArrayList<>();
    private Condition condition;

    SQLUpdateQuery(String table) {
        this.table = table;
    }

    public SQLUpdateQuery setColumnValue(Column column) {
        columns.add(column);
        return this;
    }

    /**
     * Replaces any earlier condition; only one is kept, so several tests must be combined through
     * And or Or.
     */
    public SQLUpdateQuery where(Condition condition) {
        this.condition = condition;
        return this;
    }

    @Override
    public String toSQL() {
        List<String> assignments = new ArrayList<>();
        for (Column column : columns) {
            assignments.add(column.getName() + " = ?");
        }
        // Example: columns a and b with a StringEqual on id give "UPDATE t SET a = ?, b = ? WHERE
        // id = ?;".
        StringBuilder sql = new StringBuilder("UPDATE ").append(table).append(" SET ").append(Joiner.on(", ").join(assignments));
        if (condition != null) {
            sql.append(" WHERE ").append(condition);
        }
        return sql.append(';').toString();
    }

    @Override
    public void bind(SQLBinder binder) throws Exception {
        // The loop follows the order of the assignments in toSQL.
        for (Column column : columns) {
            column.bind(binder);
        }
        if (condition != null) {
            condition.bind(binder);
        }
    }
}
