// Stand-in for com.almworks.sqlite4java.SQLiteJob (sqlite4java): a unit of work that SQLiteQueue
// runs on its own thread and connection, and a Future of its result.
package com.almworks.sqlite4java;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public abstract class SQLiteJob<T> implements Future<T> {

    private final CountDownLatch done = new CountDownLatch(1);
    private T result;
    private Throwable error;

    protected abstract T job(SQLiteConnection connection) throws Throwable;

    /** Runs on the queue thread; returns false when the job threw. */
    boolean run(SQLiteConnection connection) {
        try {
            result = job(connection);
        } catch (Throwable t) {
            error = t;
        } finally {
            done.countDown();
        }
        return error == null;
    }

    /** Blocks until the job has run; the result, or null when the job threw. */
    public T complete() {
        try {
            done.await();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return null;
        }
        return error == null ? result : null;
    }

    @Override
    public T get() throws InterruptedException, ExecutionException {
        done.await();
        return outcome();
    }

    @Override
    public T get(long timeout, TimeUnit unit) throws InterruptedException, ExecutionException, TimeoutException {
        if (!done.await(timeout, unit)) {
            throw new TimeoutException();
        }
        return outcome();
    }

    private T outcome() throws ExecutionException {
        if (error != null) {
            throw new ExecutionException(error);
        }
        return result;
    }

    @Override
    public boolean isDone() {
        return done.getCount() == 0;
    }

    /** A queued job is not taken back. */
    @Override
    public boolean cancel(boolean mayInterruptIfRunning) {
        return false;
    }

    @Override
    public boolean isCancelled() {
        return false;
    }
}
