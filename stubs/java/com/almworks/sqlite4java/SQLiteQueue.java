// Stand-in for com.almworks.sqlite4java.SQLiteQueue (sqlite4java, which has no Linux arm64 native
// library): one background thread running the jobs in submission order on one connection to the
// database file, opened through sqlite-jdbc (org.xerial:sqlite-jdbc).
package com.almworks.sqlite4java;

import java.io.File;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class SQLiteQueue {

    private final File file;
    private final ThreadPoolExecutor executor = new ThreadPoolExecutor(1, 1, 0, TimeUnit.MILLISECONDS,
            new LinkedBlockingQueue<Runnable>(), runnable -> {
                Thread thread = new Thread(runnable, "SQLiteQueue");
                thread.setDaemon(true);
                return thread;
            });
    /** Only touched on the queue thread; opened by the first job. */
    private SQLiteConnection connection;

    public SQLiteQueue(File file) {
        this.file = file;
    }

    public SQLiteQueue start() {
        executor.prestartCoreThread();
        return this;
    }

    /**
     * Queues the job behind all earlier ones and returns it. A job that throws is rolled back when
     * it left a transaction open.
     */
    public <T, J extends SQLiteJob<T>> J execute(final J job) {
        executor.execute(() -> {
            SQLiteConnection conn = null;
            try {
                if (connection == null) {
                    connection = new SQLiteConnection(file);
                }
                conn = connection;
            } catch (SQLiteException e) {
                // the job then fails on the missing connection
            }
            if (!job.run(conn) && conn != null) {
                conn.rollbackQuietly();
            }
        });
        return job;
    }

    /** Gracefully: the jobs already queued run first; otherwise they are dropped. */
    public SQLiteQueue stop(boolean gracefully) {
        if (!gracefully) {
            executor.getQueue().clear();
        }
        executor.execute(() -> {
            if (connection != null) {
                connection.dispose();
                connection = null;
            }
        });
        executor.shutdown();
        return this;
    }

    public void join() throws InterruptedException {
        executor.awaitTermination(Long.MAX_VALUE, TimeUnit.MILLISECONDS);
    }
}
