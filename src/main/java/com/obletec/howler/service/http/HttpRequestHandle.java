package com.obletec.howler.service.http;

/**
 * A request in flight.
 */
public interface HttpRequestHandle {
    void cancel();
}
