// Stand-in for com.almworks.sqlite4java.SQLiteException (sqlite4java), carrying the SQLite error
// message of the sqlite-jdbc call that failed.
package com.almworks.sqlite4java;

public class SQLiteException extends Exception {

    SQLiteException(String message, Throwable cause) {
        super(message, cause);
    }
}
