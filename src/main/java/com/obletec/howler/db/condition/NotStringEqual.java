/*
 * Matches rows whose column differs from a string, keeping Equal's single bound value but writing
 * "!=" in place of "=". In SQL, rows where the column is NULL do not match.
 */
package com.obletec.howler.db.condition;

import com.obletec.howler.db.SQLBinder;

public class NotStringEqual extends Equal<String> {

    public NotStringEqual(String name, String value) {
        super(name, value);
    }

    @Override
    public String toString() {
        return getName() + " != ?";
    }

    @Override
    public void bind(SQLBinder binder) throws Exception {
        binder.bindString(getValue());
    }
}
