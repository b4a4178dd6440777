/*
 * Builds a SQL DELETE statement for one table, with an optional WHERE clause taken from a
 * condition's string form, and binds that condition's values.
 */
package com.obletec.howler.db;

import com.obletec.howler.db.condition.Condition;

public class SQLDeleteQuery extends SQLQuery {
    private final String tableName;
    private Condition condition;

    public SQLDeleteQuery(String tableName) {
        this.tableName = tableName;
    }

    @Override
    public String toSQL() {
        String sql = String.format("DELETE FROM %s ", tableName);

        // Without where() no clause is added, so the statement covers every row, e.g. "DELETE FROM
        // rooms ;".
        if (condition != null) {
            sql += String.format(" WHERE %s", condition);
        }

        sql += ";";

        return sql;
    }

    public SQLDeleteQuery where(Condition condition) {
        this.condition = condition;

        return this;
    }

    @Override
    public void bind(SQLBinder binder) throws Exception {
        if (condition != null) {
            condition.bind(binder);
        }
    }
}
