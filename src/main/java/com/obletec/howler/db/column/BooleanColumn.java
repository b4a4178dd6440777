/*
 * Wraps a boolean in a column of type BOOLEAN, declared as INTEGER, and binds it through bindInt.
 */
package com.obletec.howler.db.column;

import com.obletec.howler.db.SQLBinder;
import com.obletec.howler.db.SQLType;

/**
 * Stored as 1 or 0.
 */
public class BooleanColumn extends Column {

    public BooleanColumn(String name, boolean value) {
        super(name, value, SQLType.BOOLEAN, false);
    }

    @Override
    public void bind(SQLBinder binder) throws Exception {
        // The constructor boxes a boolean, so the cast to Boolean holds.
        binder.bindInt((Boolean) getValue() ? 1 : 0);
    }
}
