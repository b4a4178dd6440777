/*
 * A TEXT column, optionally UNIQUE, whose string is bound with bindString; a null value binds NULL
 * through SQLLiteBinder.
 */
package com.obletec.howler.db.column;

import com.obletec.howler.db.SQLBinder;
import com.obletec.howler.db.SQLType;

public class TextColumn extends Column {

    public TextColumn(String name, String value) {
        this(name, value, false);
    }

    /**
     * The schema form: no value, only the name and whether the column is UNIQUE.
     */
    public TextColumn(String name, boolean unique) {
        this(name, null, unique);
    }

    public TextColumn(String name, String value, boolean unique) {
        super(name, value, SQLType.TEXT, unique);
    }

    @Override
    public void bind(SQLBinder binder) throws Exception {
        binder.bindString((String) getValue());
    }
}
