package com.obletec.howler.db.column;

import com.obletec.howler.db.SQLBinder;
import com.obletec.howler.db.SQLType;
import com.obletec.howler.util.ObjectSerializer;

/**
 * Stores a serializable value, such as a list, as serialized bytes; null stores NULL.
 */
public class BlobColumn extends Column {

    public BlobColumn(String name, Object value) {
        super(name, value, SQLType.BLOB, false);
    }

    @Override
    public void bind(SQLBinder binder) throws Exception {
        binder.bindBlob(getValue() == null ? null : ObjectSerializer.serialize(getValue()));
    }
}
