package com.obletec.howler.db;

import com.almworks.sqlite4java.SQLiteException;
import com.almworks.sqlite4java.SQLiteStatement;

/**
 * Binds values to a prepared sqlite4java statement, from parameter 1 on. A null string or blob
 * binds NULL.
 */
public class SQLLiteBinder implements SQLBinder {
    private final SQLiteStatement st;
    private int index = 1;

    public SQLLiteBinder(SQLiteStatement st) {
        this.st = st;
    }

    @Override
    public void bindString(String value) throws SQLiteException {
        st.bind(index++, value);
    }

    @Override
    public void bindLong(long value) throws SQLiteException {
        st.bind(index++, value);
    }

    @Override
    public void bindInt(int value) throws SQLiteException {
        st.bind(index++, value);
    }

    @Override
    public void bindBlob(byte[] value) throws SQLiteException {
        st.bind(index++, value);
    }
}
