/*
 * Matches a column equal to a string: "name = ?" from Equal, with the string bound through
 * bindString.
 */
package com.obletec.howler.db.condition;

import com.obletec.howler.db.SQLBinder;

public class StringEqual extends Equal<String> {

    public StringEqual(String name, String value) {
        super(name, value);
    }

    @Override
    public void bind(SQLBinder binder) throws Exception {
        binder.bindString(getValue());
    }
}
