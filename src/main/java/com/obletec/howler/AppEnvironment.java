package com.obletec.howler;

import android.content.Context;

import java.io.File;

/**
 * Process-wide facts about where the app may write.
 */
public class AppEnvironment {
    private static AppEnvironment instance;

    private final Context context;

    private AppEnvironment(Context context) {
        this.context = context.getApplicationContext();
    }

    public static synchronized AppEnvironment getAppEnvironment(Context context) {
        if (instance == null) {
            instance = new AppEnvironment(context);
        }
        return instance;
    }

    /**
     * A writable folder for short-lived files, created if needed, without a trailing separator.
     * The external cache is preferred; the internal one is used when there is none.
     */
    public String getTempFolder() {
        File folder = context.getExternalCacheDir();
        if (folder == null) {
            folder = context.getCacheDir();
        }
        folder.mkdirs();
        return folder.getAbsolutePath();
    }
}
