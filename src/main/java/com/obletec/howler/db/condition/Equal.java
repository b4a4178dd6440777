/*
 * Base of the equality conditions: subclasses supply bind, and some replace this operator text.
 */
package com.obletec.howler.db.condition;

/**
 * "name = ?" with one bound value.
 */
public abstract class Equal<T> extends Condition<T> {

    protected Equal(String name, T value) {
        super(name, value);
    }

    @Override
    public String toString() {
        return getName() + " = ?";
    }
}
