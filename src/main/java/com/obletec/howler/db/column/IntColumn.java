/*
 * An INTEGER column holding an int, bound with bindInt.
 */
package com.obletec.howler.db.column;

import com.obletec.howler.db.SQLBinder;
import com.obletec.howler.db.SQLType;

public class IntColumn extends Column {

    public IntColumn(String name) {
        // 0 is the placeholder value for columns that only describe the schema.
        this(name, 0);
    }

    public IntColumn(String name, int value) {
        super(name, value, SQLType.INTEGER, false);
    }

    @Override
    public void bind(SQLBinder binder) throws Exception {
        // The constructor boxes an int, so the cast to Integer holds.
        binder.bindInt((Integer) getValue());
    }
}
