package com.obletec.howler.db;

/**
 * Base of the statement builders. Values are never written into the SQL text: toSQL() holds "?"
 * for each of them and bind() hands them over in the same order.
 */
public abstract class SQLQuery {

    public static SQLSelectQuery select(String... columns) {
        return new SQLSelectQuery(columns);
    }

    public static SQLInsertQuery insertInto(String table) {
        return new SQLInsertQuery(table);
    }

    public static SQLUpdateQuery updateFrom(String table) {
        return new SQLUpdateQuery(table);
    }

    public static SQLDeleteQuery deleteFrom(String table) {
        return new SQLDeleteQuery(table);
    }

    public static SQLCreateTableQuery createTable(String table) {
        return new SQLCreateTableQuery(table);
    }

    public abstract String toSQL();

    public abstract void bind(SQLBinder binder) throws Exception;

    @Override
    public String toString() {
        return toSQL();
    }
}
