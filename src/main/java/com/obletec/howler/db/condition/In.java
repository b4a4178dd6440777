package com.obletec.howler.db.condition;

import java.util.List;

/**
 * "name IN (?, ?, ...)" with one parameter per value; an empty list matches no row.
 */
public abstract class In extends Condition<List<String>> {

    protected In(String name, List<String> values) {
        super(name, values);
    }

    @Override
    public String toString() {
        StringBuilder sql = new StringBuilder(getName()).append(" IN (");
        for (int i = 0; i < getValue().size(); i++) {
            sql.append(i == 0 ? "?" : ", ?");
        }
        return sql.append(')').toString();
    }
}
