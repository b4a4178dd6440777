package com.obletec.howler.db.condition;

import com.obletec.howler.db.SQLBinder;

/**
 * Follows the previous condition of a where clause: "AND (inner)".
 */
public abstract class And extends Condition<Condition> {

    protected And(Condition inner) {
        super(null, inner);
    }

    @Override
    public String toString() {
        return "AND (" + getValue() + ")";
    }

    @Override
    public void bind(SQLBinder binder) throws Exception {
        getValue().bind(binder);
    }
}
