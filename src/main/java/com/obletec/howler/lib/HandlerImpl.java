/*
 * Adapts an android.os.Handler to the app's Handler interface; runnables run on the thread of that
 * handler's Looper, and postDelayed waits delayMs milliseconds first.
 */
package com.obletec.howler.lib;

import com.obletec.howler.service.Handler;

/**
 * Hands work on to an android.os.Handler.
 */
public class HandlerImpl implements Handler {
    private final android.os.Handler handler;

    public HandlerImpl(android.os.Handler handler) {
        this.handler = handler;
    }

    @Override
    public void post(Runnable runnable) {
        handler.post(runnable);
    }

    @Override
    public void postDelayed(Runnable runnable, long delayMs) {
        handler.postDelayed(runnable, delayMs);
    }
}
