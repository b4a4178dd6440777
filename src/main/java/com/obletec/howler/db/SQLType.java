package com.obletec.howler.db;

/**
 * Column types as written in CREATE TABLE and ALTER TABLE.
 */
public enum SQLType {
    TEXT("TEXT"),
    INTEGER("INTEGER"),
    LONG("INTEGER"),
    BOOLEAN("INTEGER"),
    BLOB("BLOB");

    private final String value;

    SQLType(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
