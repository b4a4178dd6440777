package com.obletec.howler.db.condition;

import com.google.common.base.Joiner;

import java.util.Collections;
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
        return getName() + " IN (" + Joiner.on(", ").join(Collections.nCopies(getValue().size(), "?")) + ")";
    }
}
