/*
 * Matches rows whose column is greater than a long, written as "name > ?" with the long bound in
 * place of the "?".
 */
package com.obletec.howler.db.condition;

import com.obletec.howler.db.SQLBinder;

public class LongGreaterThan extends Condition<Long> {

    public LongGreaterThan(String name, long value) {
        super(name, value);
    }

    @Override
    public String toString() {
        return getName() + " > ?";
    }

    @Override
    public void bind(SQLBinder binder) throws Exception {
        binder.bindLong(getValue());
    }
}
