package com.obletec.howler.db.condition;

import com.obletec.howler.db.SQLBinder;

/**
 * Follows the previous condition of a where clause: "OR (inner)".
 */
public abstract class Or extends Condition<Condition> {

    protected Or(Condition inner) {
        super(null, inner);
    }

    @Override
    public String toString() {
        return "OR (" + getValue() + ")";
    }

    @Override
    public void bind(SQLBinder binder) throws Exception {
        getValue().bind(binder);
    }
}
