/*
 * Key-value settings store with typed getters and put overloads for strings, booleans, longs and
 * floats, plus sync, clear and remove; only getLong has an overload that takes a default.
 */
package com.obletec.howler.service;

public interface SharedPreferences {
    public static final String PREF_FAST_PLAYBACK = "pref_fast_playback";

    public String getString(String key);
    public boolean getBoolean(String key);
    public float getFloat(String key);
    public long getLong(String key);
    public long getLong(String key, long defaultValue);
    public void put(String key, String value);
    public void put(String key, boolean value);
    public void put(String key, long value);
    public void put(String key, float value);
    public void sync();
    public void clear();
    public void remove(String key);
}
