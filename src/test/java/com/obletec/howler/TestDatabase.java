package com.obletec.howler;

import com.almworks.sqlite4java.SQLiteConnection;
import com.almworks.sqlite4java.SQLiteJob;
import com.almworks.sqlite4java.SQLiteQueue;
import com.almworks.sqlite4java.SQLiteStatement;

import java.io.File;

/**
 * A real sqlite4java queue over a database file, set up like HowlerService does.
 */
public final class TestDatabase {

    public static SQLiteQueue open(File file) throws Exception {
        SQLiteQueue queue = new SQLiteQueue(file);
        queue.start();
        exec(queue, "PRAGMA foreign_keys = ON;");
        return queue;
    }

    public static void createTables(EntityDAO<?>... daos) throws Exception {
        for (EntityDAO<?> dao : daos) {
            dao.createTableIfNeeded().get();
        }
    }

    public static void exec(SQLiteQueue queue, final String... statements) throws Exception {
        queue.execute(new SQLiteJob<Void>() {
            @Override
            protected Void job(SQLiteConnection connection) throws Throwable {
                for (String sql : statements) {
                    connection.exec(sql);
                }
                return null;
            }
        }).get();
    }

    /** The first column of the first row of a query without parameters. */
    public static long queryLong(SQLiteQueue queue, final String sql) throws Exception {
        return queue.execute(new SQLiteJob<Long>() {
            @Override
            protected Long job(SQLiteConnection connection) throws Throwable {
                SQLiteStatement st = connection.prepare(sql);
                try {
                    st.step();
                    return st.columnLong(0);
                } finally {
                    st.dispose();
                }
            }
        }).get();
    }

    /** Runs SQL over a second connection to the file, as another writer would; it fails while the file is locked. */
    public static void execElsewhere(File file, String sql) throws Exception {
        SQLiteConnection other = new SQLiteConnection(file).open();
        try {
            other.exec(sql);
        } finally {
            other.dispose();
        }
    }

    public static void close(SQLiteQueue queue) throws InterruptedException {
        queue.stop(true).join();
    }
}
