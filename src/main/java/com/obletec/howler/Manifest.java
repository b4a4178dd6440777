/*
 * Holds one permission name as a constant inside a nested permission class.
 */
package com.obletec.howler;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "com.obletec.howler2.permission.C2D_MESSAGE";
    }
}
