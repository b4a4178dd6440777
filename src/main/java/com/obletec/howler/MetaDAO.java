/*
 * Keeps the database schema version as a row in a small property/value table, with property set to
 * db_version and an integer value. Each method wraps one SQL statement in a job on the given
 * SQLiteQueue and returns its Future, so callers decide whether to block with get(). Jobs run in
 * submit order on the queue's thread. That is why HowlerService can create the table, read the
 * version, and then insert or update it without waiting between the last steps.
 */
package com.obletec.howler;

import com.almworks.sqlite4java.SQLiteConnection;
import com.almworks.sqlite4java.SQLiteJob;
import com.almworks.sqlite4java.SQLiteQueue;
import com.almworks.sqlite4java.SQLiteStatement;
import com.obletec.howler.db.SQLCreateTableQuery;
import com.obletec.howler.db.SQLLiteBinder;
import com.obletec.howler.db.SQLQuery;
import com.obletec.howler.db.column.IntColumn;
import com.obletec.howler.db.column.LongColumn;
import com.obletec.howler.db.column.PrimaryKeyColumn;
import com.obletec.howler.db.column.TextColumn;
import com.obletec.howler.db.condition.Condition;

import java.util.concurrent.Future;

/**
 * Static helpers only; no state is kept between calls.
 */
public class MetaDAO {
    public static final String TABLE_NAME = "meta";
    public static final String KEY = "property";
    public static final String DB_VERSION = "db_version";
    public static final String VALUE = "value";

    /**
     * HowlerService waits on this Future before building any DAO, so later reads find the table.
     */
    public static Future<Void> createTableIfNeeded(SQLiteQueue dbQueue) {
        return dbQueue.execute(new SQLiteJob<Void>() {
            @Override
            protected Void job(SQLiteConnection sqLiteConnection) throws Throwable {
                sqLiteConnection.exec(getCreateMetaTableQuery().toSQL());
                return null;
            }
        });

    }

    /**
     * True when at least one row has property db_version; HowlerService uses this to pick insert
     * or update.
     */
    public static Future<Boolean> isVersionDataExist(SQLiteQueue dbQueue) throws Exception {
        return dbQueue.execute(new SQLiteJob<Boolean>() {
            @Override
            protected Boolean job(SQLiteConnection sqLiteConnection) throws Throwable {
                SQLiteStatement st = null;
                try {
                    SQLQuery loadVersionQuery = SQLQuery.select("*").from(TABLE_NAME).where(Condition.eq(KEY, DB_VERSION));

                    st = sqLiteConnection.prepare(loadVersionQuery.toSQL());
                    loadVersionQuery.bind(new SQLLiteBinder(st));
                    // A single step is enough, because only whether a first matching row exists
                    // matters.
                    st.step();

                    return st.hasRow();
                } finally {
                    // Disposing in finally frees the native statement even when prepare or step
                    // throws.
                    if (st != null) {
                        st.dispose();
                    }
                }
            }
        });
    }

    private static SQLCreateTableQuery getCreateMetaTableQuery() {
        return SQLQuery.createTable(TABLE_NAME)
                .addColumn(new PrimaryKeyColumn("entity_id"))
                .addColumn(new LongColumn("created_time"))
                .addColumn(new LongColumn("modified_time"))
                .addColumn(new TextColumn(KEY, true))
                .addColumn(new IntColumn(VALUE));
    }

    /**
     * Adds a new db_version row without checking for an existing one; callers check
     * isVersionDataExist first so that no second row appears.
     */
    public static Future<Void> insertMetaDbVersion(SQLiteQueue dbQueue, final int currentVersion) {
        return dbQueue.execute(new SQLiteJob<Void>() {
            @Override
            protected Void job(SQLiteConnection sqLiteConnection) throws Throwable {
                SQLiteStatement st = null;
                try {
                    SQLQuery insertVersionQuery = SQLQuery.insertInto(TABLE_NAME)
                            .addColumnValue(new TextColumn(KEY, DB_VERSION))
                            .addColumnValue(new IntColumn(VALUE, currentVersion));

                    st = sqLiteConnection.prepare(insertVersionQuery.toSQL());
                    insertVersionQuery.bind(new SQLLiteBinder(st));
                    st.step();
                    return null;
                } finally {
                    if (st != null) {
                        st.dispose();
                    }

                }
            }
        });
    }

    /**
     * Sets value on every db_version row. With no such row nothing changes, which is why
     * insertMetaDbVersion is needed.
     */
    public static Future<Void> updateMetaDbVersion(SQLiteQueue dbQueue, final int currentVersion) {
        return dbQueue.execute(new SQLiteJob<Void>() {
            @Override
            protected Void job(SQLiteConnection sqLiteConnection) throws Throwable {
                SQLiteStatement st = null;
                try {
                    SQLQuery updateVersionQuery = SQLQuery.updateFrom(TABLE_NAME)
                            .setColumnValue(new IntColumn(VALUE, currentVersion))
                            .where(Condition.eq(KEY, DB_VERSION));

                    st = sqLiteConnection.prepare(updateVersionQuery.toSQL());
                    updateVersionQuery.bind(new SQLLiteBinder(st));
                    st.step();
                } finally {
                    if (st != null) {
                        st.dispose();
                    }
                }
                return null;
            }
        });
    }


    /**
     * Reads value from the first db_version row. Example: a stored 2 returns 2, and no row, as in
     * a fresh database, returns 0.
     */
    public static Future<Integer> fetchOldVersion(SQLiteQueue dbQueue) {
        return dbQueue.execute(new SQLiteJob<Integer>() {
            @Override
            protected Integer job(SQLiteConnection sqLiteConnection) throws Throwable {

                SQLiteStatement st = null;
                try {
                    SQLQuery loadVersionQuery = SQLQuery.select(VALUE)
                            .from(TABLE_NAME)
                            .where(Condition.eq(KEY, DB_VERSION));
                    st = sqLiteConnection.prepare(loadVersionQuery.toSQL());
                    loadVersionQuery.bind(new SQLLiteBinder(st));
                    st.step();

                    // 0 means no version was recorded, so every schema version above 0 counts as
                    // newer.
                    return st.hasRow() ? st.columnInt(0) : 0;
                } finally {
                    if (st != null) {
                        st.dispose();
                    }
                }
            }
        });
    }
}
