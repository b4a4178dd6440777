/*
 * Binds each string of the list in order, one for each "?" that In writes, so the list's size and
 * the parameter count match.
 */
package com.obletec.howler.db.condition;

import com.obletec.howler.db.SQLBinder;

import java.util.List;

public class StringIn extends In {

    public StringIn(String name, List<String> values) {
        super(name, values);
    }

    @Override
    public void bind(SQLBinder binder) throws Exception {
        for (String value : getValue()) {
            binder.bindString(value);
        }
    }
}
