/*
 * Wraps a library RequestHandle so callers can cancel an upload, and moves the cancel off the main
 * thread when it is called from there.
 */
package com.obletec.howler.lib.http;

import android.os.Looper;

import com.obletec.howler.service.http.HttpRequestHandle;
import com.loopj.android.http.RequestHandle;

public class HttpRequestHandleImpl implements HttpRequestHandle {

    private final RequestHandle nativeHandle;

    public HttpRequestHandleImpl(RequestHandle nativeHandle) {
        this.nativeHandle = nativeHandle;
    }

    /**
     * Used for requests that were never started; cancel then does nothing.
     */
    public HttpRequestHandleImpl() {
        this.nativeHandle = null;
    }

    @Override
    public void cancel() {
        if (nativeHandle != null) {
            // true allows interrupting a request that is already running.
            Runnable cancelTask = () -> nativeHandle.cancel(true);

            // cancelling may block, so keep it off the main thread
            if (Looper.myLooper() == Looper.getMainLooper()) {
                new Thread(cancelTask).start();
            } else {
                cancelTask.run();
            }
        }
    }
}
