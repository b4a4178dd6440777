package com.obletec.howler.db.condition;

import com.obletec.howler.db.SQLBinder;

/**
 * Compares with 1 or 0, the way booleans are stored.
 */
public class BooleanEqual extends Equal<Boolean> {

    public BooleanEqual(String name, boolean value) {
        super(name, value);
    }

    @Override
    public void bind(SQLBinder binder) throws Exception {
        binder.bindInt(getValue() ? 1 : 0);
    }
}
