/*
 * Collects column definitions and foreign key clauses as text when each is added, and toSQL wraps
 * them in one CREATE TABLE statement; bind adds nothing because the text has no "?" to fill.
 */
package com.obletec.howler.db;

import com.google.common.base.Joiner;
import com.obletec.howler.db.column.Column;
import com.obletec.howler.db.column.ForeignKey;

import java.util.ArrayList;
import java.util.List;

/**
 * IF NOT EXISTS lets it run on every start. Foreign keys follow all columns.
 */
public class SQLCreateTableQuery extends SQLQuery {
    private final String table;
    private final List<String> definitions = new ArrayList<>();
    private final List<String> foreignKeys = new ArrayList<>();

    SQLCreateTableQuery(String table) {
        this.table = table;
    }

    public SQLCreateTableQuery addColumn(Column column) {
        definitions.add(column.getDefinition());
        return this;
    }

    /**
     * Unlike addColumn this returns nothing, so it cannot be chained after the columns.
     */
    public void addForeignKey(ForeignKey foreignKey) {
        foreignKeys.add(foreignKey.toSQL());
    }

    @Override
    public String toSQL() {
        // Copying the definitions leaves the stored lists untouched, so toSQL gives the same text
        // each time it is called.
        List<String> parts = new ArrayList<>(definitions);
        parts.addAll(foreignKeys);
        return "CREATE TABLE IF NOT EXISTS " + table + " (" + Joiner.on(", ").join(parts) + ");";
    }

    @Override
    public void bind(SQLBinder binder) {
    }
}
