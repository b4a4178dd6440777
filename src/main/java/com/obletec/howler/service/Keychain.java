package com.obletec.howler.service;

/**
 * Store for secrets such as the access token. getString returns null for a missing key.
 */
public interface Keychain {
    String getString(String key);

    void put(String key, String value);

    void remove(String key);

    void sync();
}
