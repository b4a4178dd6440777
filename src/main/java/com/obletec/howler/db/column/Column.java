package com.obletec.howler.db.column;

import com.obletec.howler.db.SQLBinder;
import com.obletec.howler.db.SQLType;

/**
 * A named, typed column with the value to write. Columns built only to describe the schema hold
 * placeholder values.
 */
public abstract class Column {
    private final String name;
    private final Object value;
    private final SQLType type;
    private final boolean unique;

    protected Column(String name, Object value, SQLType type, boolean unique) {
        this.name = name;
        this.value = value;
        this.type = type;
        this.unique = unique;
    }

    public String getName() {
        return name;
    }

    public Object getValue() {
        return value;
    }

    /**
     * The column definition in CREATE TABLE.
     */
    public String getDefinition() {
        return name + " " + type.getValue() + (unique ? " UNIQUE" : "");
    }

    public abstract void bind(SQLBinder binder) throws Exception;
}
