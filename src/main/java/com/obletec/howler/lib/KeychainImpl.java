package com.obletec.howler.lib;

import android.content.Context;

import com.google.inject.Inject;
import com.obletec.howler.service.Keychain;

/**
 * Secrets in a private preferences file of their own, apart from the settings, so clearing the
 * settings keeps them.
 */
public class KeychainImpl implements Keychain {
    private final SharedPreferencesImpl store;

    @Inject
    public KeychainImpl(Context context) {
        store = new SharedPreferencesImpl(context, "keychain");
    }

    @Override
    public String getString(String key) {
        return store.getString(key);
    }

    @Override
    public void put(String key, String value) {
        store.put(key, value);
    }

    @Override
    public void remove(String key) {
        store.remove(key);
    }

    @Override
    public void sync() {
        store.sync();
    }
}
