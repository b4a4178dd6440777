/*
 * Name aside, it accepts any Condition as inner, not only string ones.
 */
package com.obletec.howler.db.condition;

public class StringAnd extends And {

    public StringAnd(Condition inner) {
        super(inner);
    }
}
