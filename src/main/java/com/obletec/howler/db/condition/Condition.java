/*
 * Defines the base for typed SQL conditions: each holds a column name and a value, and subclasses
 * bind their values to a statement. Static factories pick the concrete subclass from the argument
 * types, so callers build conditions without naming subclasses.
 */
package com.obletec.howler.db.condition;

import com.obletec.howler.db.SQLBinder;

import java.util.List;

public abstract class Condition<T> {
    public static Equal columnEq(String name, String value) {
        return new ColumnEqual(name, value);
    }

    public static Equal eq(String name, String value) {
        return new StringEqual(name, value);
    }

    /**
     * An int argument widens to this overload, so eq("id", 5) builds a long comparison.
     */
    public static Equal eq(String name, long value) {
        return new LongEqual(name, value);
    }

    public static Equal eq(String name, boolean value) {
        return new BooleanEqual(name, value);
    }

    public static Equal notEq(String name, String value) {
        return new NotStringEqual(name, value);
    }

    public static And and(Condition condition) {
        return new StringAnd(condition);
    }

    public static Or or(Condition condition) {
        return new StringOr(condition);
    }

    public static In in(String name, List<String> value) {
        return new StringIn(name, value);
    }

    public static LongGreaterThan gt(String name, long value) {
        return new LongGreaterThan(name, value);
    }

    private String name;
    private T value;

    protected Condition(String name, T value) {
        this.name = name;
        this.value = value;
    }

    protected String getName() {
        return name;
    }

    protected T getValue() {
        return value;
    }

    /**
     * Called from a query's bind step, so the condition's values reach the binder that query was
     * given.
     */
    public abstract void bind(SQLBinder binder) throws Exception;
}
