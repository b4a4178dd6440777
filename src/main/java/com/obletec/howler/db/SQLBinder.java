package com.obletec.howler.db;

/**
 * Receives the values of a query's parameters; each call binds the next "?".
 */
public interface SQLBinder {
    void bindString(String value) throws Exception;

    void bindLong(long value) throws Exception;

    void bindInt(int value) throws Exception;

    void bindBlob(byte[] value) throws Exception;
}
