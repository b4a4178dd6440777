package com.obletec.howler.db.column;

import com.obletec.howler.db.SQLBinder;
import com.obletec.howler.db.SQLType;

/**
 * The row id column; SQLite fills it, so it is never written.
 */
public class PrimaryKeyColumn extends Column {

    public PrimaryKeyColumn(String name) {
        super(name, null, SQLType.INTEGER, false);
    }

    @Override
    public String getDefinition() {
        return super.getDefinition() + " PRIMARY KEY AUTOINCREMENT";
    }

    @Override
    public void bind(SQLBinder binder) {
    }
}
