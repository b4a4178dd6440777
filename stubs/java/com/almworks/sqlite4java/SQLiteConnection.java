// Stand-in for com.almworks.sqlite4java.SQLiteConnection (sqlite4java): a connection to the
// database file, handing on to sqlite-jdbc (org.xerial:sqlite-jdbc).
package com.almworks.sqlite4java;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

public class SQLiteConnection {

    private final Connection connection;

    SQLiteConnection(File file) throws SQLiteException {
        try {
            // Loading the driver class registers it with DriverManager for this class loader.
            Class.forName("org.sqlite.JDBC");
            connection = DriverManager.getConnection("jdbc:sqlite:" + file.getPath());
        } catch (ClassNotFoundException | SQLException e) {
            throw new SQLiteException(e.getMessage(), e);
        }
    }

    /** Runs one or more SQL statements, dropping any rows. */
    public SQLiteConnection exec(String sql) throws SQLiteException {
        try (Statement statement = connection.createStatement()) {
            statement.executeUpdate(sql);
        } catch (SQLException e) {
            throw new SQLiteException(e.getMessage() + " [" + sql + "]", e);
        }
        return this;
    }

    public SQLiteStatement prepare(String sql) throws SQLiteException {
        try {
            return new SQLiteStatement(connection.prepareStatement(sql));
        } catch (SQLException e) {
            throw new SQLiteException(e.getMessage() + " [" + sql + "]", e);
        }
    }

    public long getLastInsertId() throws SQLiteException {
        try (Statement statement = connection.createStatement();
             ResultSet rs = statement.executeQuery("SELECT last_insert_rowid()")) {
            return rs.getLong(1);
        } catch (SQLException e) {
            throw new SQLiteException(e.getMessage(), e);
        }
    }

    /** After a failed job: ends a transaction it left open; fails harmlessly when none is. */
    void rollbackQuietly() {
        try {
            exec("ROLLBACK");
        } catch (SQLiteException e) {
            // no transaction was active
        }
    }

    void dispose() {
        try {
            connection.close();
        } catch (SQLException e) {
            // closing anyway
        }
    }
}
