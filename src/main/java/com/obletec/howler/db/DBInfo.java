/*
 * Holds the database schema version as a mutable static number.
 */
package com.obletec.howler.db;

public class DBInfo {
    public static int DATABASE_VERSION = 7;
}
