/*
 * Wraps an Android SharedPreferences file behind the app's SharedPreferences interface. The
 * injected constructor opens the settings file, while the package-private one takes any file name,
 * which KeychainImpl uses for its separate store. Every put, remove and clear opens its own editor
 * and applies it.
 */
package com.obletec.howler.lib;

import android.content.Context;

import com.google.inject.Inject;
import com.obletec.howler.service.SharedPreferences;

/**
 * The app's settings in a private preferences file. Missing keys read as null, false or 0. Every
 * write is visible at once and reaches the disk in the background; sync() writes it through.
 */
public class SharedPreferencesImpl implements SharedPreferences {
    private static final String FILE_NAME = "HowlerSettings";

    private final android.content.SharedPreferences preferences;

    @Inject
    public SharedPreferencesImpl(Context context) {
        this(context, FILE_NAME);
    }

    /**
     * The application context is used so the instance does not keep a caller's Activity;
     * MODE_PRIVATE limits the file to this app.
     */
    SharedPreferencesImpl(Context context, String fileName) {
        preferences = context.getApplicationContext().getSharedPreferences(fileName, Context.MODE_PRIVATE);
    }

    @Override
    public String getString(String key) {
        return preferences.getString(key, null);
    }

    @Override
    public boolean getBoolean(String key) {
        return preferences.getBoolean(key, false);
    }

    @Override
    public float getFloat(String key) {
        return preferences.getFloat(key, 0f);
    }

    @Override
    public long getLong(String key) {
        // Same as getLong(key, 0), so a stored 0 and a missing key read the same.
        return getLong(key, 0);
    }

    @Override
    public long getLong(String key, long defaultValue) {
        return preferences.getLong(key, defaultValue);
    }

    @Override
    public void put(String key, String value) {
        preferences.edit().putString(key, value).apply();
    }

    @Override
    public void put(String key, boolean value) {
        preferences.edit().putBoolean(key, value).apply();
    }

    @Override
    public void put(String key, long value) {
        preferences.edit().putLong(key, value).apply();
    }

    @Override
    public void put(String key, float value) {
        preferences.edit().putFloat(key, value).apply();
    }

    @Override
    public void sync() {
        preferences.edit().commit();
    }

    @Override
    public void clear() {
        // Removes every key of this file only; a store opened on another file name is untouched.
        preferences.edit().clear().apply();
    }

    @Override
    public void remove(String key) {
        preferences.edit().remove(key).apply();
    }
}
