package com.obletec.howler.db.column;

/**
 * A table constraint tying a column to a unique column of another table.
 */
public class ForeignKey {
    private final String column;
    private final String refTable;
    private final String refColumn;
    private final ForeignKeyAction action;

    public ForeignKey(String column, String refTable, String refColumn, ForeignKeyAction action) {
        this.column = column;
        this.refTable = refTable;
        this.refColumn = refColumn;
        this.action = action;
    }

    public String toSQL() {
        return "FOREIGN KEY(" + column + ") REFERENCES " + refTable + "(" + refColumn + ") ON DELETE " + action.getValue();
    }
}
