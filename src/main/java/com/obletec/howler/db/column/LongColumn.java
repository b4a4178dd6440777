/*
 * A LONG column, declared as INTEGER, holding a long bound with bindLong.
 */
package com.obletec.howler.db.column;

import com.obletec.howler.db.SQLBinder;
import com.obletec.howler.db.SQLType;

public class LongColumn extends Column {

    public LongColumn(String name) {
        // The 0 widens to long before boxing, so the stored value is a Long and the cast in bind
        // holds.
        this(name, 0);
    }

    public LongColumn(String name, long value) {
        super(name, value, SQLType.LONG, false);
    }

    @Override
    public void bind(SQLBinder binder) throws Exception {
        binder.bindLong((Long) getValue());
    }
}
