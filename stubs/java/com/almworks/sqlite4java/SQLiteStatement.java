// Stand-in for com.almworks.sqlite4java.SQLiteStatement (sqlite4java): a prepared statement with
// 1-based parameters and 0-based columns of the current row, over a sqlite-jdbc PreparedStatement.
package com.almworks.sqlite4java;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;

public class SQLiteStatement {

    private interface Call<R> {
        R run() throws SQLException;
    }

    private final PreparedStatement statement;
    private ResultSet rows;
    private boolean executed;
    private boolean hasRow;

    SQLiteStatement(PreparedStatement statement) {
        this.statement = statement;
    }

    private static <R> R call(Call<R> call) throws SQLiteException {
        try {
            return call.run();
        } catch (SQLException e) {
            throw new SQLiteException(e.getMessage(), e);
        }
    }

    /** A null value binds NULL. */
    public SQLiteStatement bind(int index, String value) throws SQLiteException {
        return call(() -> {
            if (value == null) {
                statement.setNull(index, Types.NULL);
            } else {
                statement.setString(index, value);
            }
            return this;
        });
    }

    public SQLiteStatement bind(int index, long value) throws SQLiteException {
        return call(() -> { statement.setLong(index, value); return this; });
    }

    public SQLiteStatement bind(int index, int value) throws SQLiteException {
        return call(() -> { statement.setInt(index, value); return this; });
    }

    /** A null value binds NULL. */
    public SQLiteStatement bind(int index, byte[] value) throws SQLiteException {
        return call(() -> {
            if (value == null) {
                statement.setNull(index, Types.NULL);
            } else {
                statement.setBytes(index, value);
            }
            return this;
        });
    }

    /** Runs the statement on the first call, then moves to the next row; true while there is one. */
    public boolean step() throws SQLiteException {
        hasRow = false;
        hasRow = call(() -> {
            if (!executed) {
                executed = true;
                rows = statement.execute() ? statement.getResultSet() : null;
            }
            return rows != null && rows.next();
        });
        return hasRow;
    }

    public boolean hasRow() {
        return hasRow;
    }

    /** Makes the statement ready to run again, with its parameters cleared. */
    public SQLiteStatement reset() throws SQLiteException {
        call(() -> {
            if (rows != null) {
                rows.close();
            }
            statement.clearParameters();
            return null;
        });
        rows = null;
        executed = false;
        hasRow = false;
        return this;
    }

    public int columnCount() throws SQLiteException {
        return call(() -> statement.getMetaData().getColumnCount());
    }

    public int columnInt(int column) throws SQLiteException {
        return call(() -> row().getInt(column + 1));
    }

    public long columnLong(int column) throws SQLiteException {
        return call(() -> row().getLong(column + 1));
    }

    public String columnString(int column) throws SQLiteException {
        return call(() -> row().getString(column + 1));
    }

    public byte[] columnBlob(int column) throws SQLiteException {
        return call(() -> row().getBytes(column + 1));
    }

    private ResultSet row() throws SQLException {
        if (!hasRow) {
            throw new SQLException("no current row");
        }
        return rows;
    }

    public void dispose() {
        try {
            statement.close();
        } catch (SQLException e) {
            // disposing anyway
        }
    }
}
