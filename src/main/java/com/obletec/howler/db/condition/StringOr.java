/*
 * A concrete Or that appends "OR (inner)" and binds the inner condition's parameters.
 */
package com.obletec.howler.db.condition;

public class StringOr extends Or {

    public StringOr(Condition inner) {
        super(inner);
    }
}
