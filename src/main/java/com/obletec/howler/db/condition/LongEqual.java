/*
 * Matches a column equal to a long: "name = ?" from Equal, with the long bound through bindLong.
 */
package com.obletec.howler.db.condition;

import com.obletec.howler.db.SQLBinder;

public class LongEqual extends Equal<Long> {

    public LongEqual(String name, long value) {
        super(name, value);
    }

    @Override
    public void bind(SQLBinder binder) throws Exception {
        binder.bindLong(getValue());
    }
}
