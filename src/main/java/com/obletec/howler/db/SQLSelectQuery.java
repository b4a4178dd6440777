/*
 * Builds a SELECT by storing each clause as it is set and assembling the text in toSQL in SQL's
 * fixed order: columns, table, join, where, order, limit. bind walks the same parts in that order
 * (join condition, each where condition, then count and offset), so every value meets its "?".
 */
package com.obletec.howler.db;

import com.google.common.base.Joiner;
import com.obletec.howler.db.condition.Condition;

/**
 * Builds a SELECT. The parts may be set in any order; empty parts are left out.
 */
public class SQLSelectQuery extends SQLQuery {

    /**
     * Each constant carries the keyword text that toSQL writes before the joined table.
     */
    public enum JOIN_TYPE {
        LEFT_OUTER("LEFT OUTER JOIN"), INNER("INNER JOIN");

        private final String sql;

        JOIN_TYPE(String sql) {
            this.sql = sql;
        }
    }

    private final String columns;
    private String table;
    private JOIN_TYPE joinType;
    private String joinTable;
    private Condition joinOn;
    /**
     * Empty arrays by default let toSQL and bind loop without null checks and leave out WHERE and
     * ORDER BY.
     */
    private Condition[] conditions = new Condition[0];
    private Sort.SortPair[] sortPairs = new Sort.SortPair[0];
    private int offset;
    /**
     * -1 means no limit; limit() with a count of 0 or more adds LIMIT and OFFSET.
     */
    private int count = -1;

    SQLSelectQuery(String... columns) {
        // The columns are joined once here; select("a", "b") gives "a, b".
        this.columns = Joiner.on(", ").join(columns);
    }

    public SQLSelectQuery from(String table) {
        this.table = table;
        return this;
    }

    /**
     * Replaces any earlier conditions rather than adding to them.
     */
    public SQLSelectQuery where(Condition... conditions) {
        this.conditions = conditions;
        return this;
    }

    public SQLSelectQuery join(JOIN_TYPE type, String table, Condition on) {
        this.joinType = type;
        this.joinTable = table;
        this.joinOn = on;
        return this;
    }

    public SQLSelectQuery sort(Sort.SortPair... sortPairs) {
        this.sortPairs = sortPairs;
        return this;
    }

    public SQLSelectQuery limit(int offset, int count) {
        this.offset = offset;
        this.count = count;
        return this;
    }

    /**
     * Where conditions are joined by a space; the and/or conditions carry their own keyword.
     */
    @Override
    public String toSQL() {
        StringBuilder sql = new StringBuilder("SELECT ").append(columns).append(" FROM ").append(table);
        if (joinType != null) {
            // The join condition is written by its toString; a ColumnEqual gives "x = y" and binds
            // nothing.
            sql.append(' ').append(joinType.sql).append(' ').append(joinTable).append(" ON ").append(joinOn);
        }
        if (conditions.length > 0) {
            // Example: a StringEqual on a then a StringAnd around a StringEqual on b give "WHERE a
            // = ? AND (b = ?)".
            sql.append(" WHERE ").append(Joiner.on(' ').join(conditions));
        }
        if (sortPairs.length > 0) {
            sql.append(" ORDER BY ").append(Joiner.on(", ").join(sortPairs));
        }
        if (count >= 0) {
            // LIMIT comes before OFFSET in the text, so bind must give count before offset.
            sql.append(" LIMIT ? OFFSET ?");
        }
        return sql.toString();
    }

    @Override
    public void bind(SQLBinder binder) throws Exception {
        // The join's values come first because its ON clause precedes WHERE in the text.
        if (joinOn != null) {
            joinOn.bind(binder);
        }
        for (Condition condition : conditions) {
            condition.bind(binder);
        }
        if (count >= 0) {
            binder.bindInt(count);
            binder.bindInt(offset);
        }
    }
}
