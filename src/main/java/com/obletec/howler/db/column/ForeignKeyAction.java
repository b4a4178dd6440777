package com.obletec.howler.db.column;

/**
 * What happens to a row when the row it refers to is deleted.
 */
public enum ForeignKeyAction {
    NONE("NO ACTION");

    private final String value;

    ForeignKeyAction(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
