package com.obletec.howler.service;

/**
 * Runs work on one thread, the main thread in the app.
 */
public interface Handler {
    void post(Runnable runnable);

    void postDelayed(Runnable runnable, long delayMs);
}
