package com.obletec.howler.db.condition;

import com.obletec.howler.db.SQLBinder;

/**
 * Compares two columns, as in a join: the value is a column name, so nothing is bound.
 */
public class ColumnEqual extends Equal<String> {

    public ColumnEqual(String name, String otherColumn) {
        super(name, otherColumn);
    }

    @Override
    public String toString() {
        return getName() + " = " + getValue();
    }

    @Override
    public void bind(SQLBinder binder) {
    }
}
