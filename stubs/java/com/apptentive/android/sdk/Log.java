// Stand-in for com.apptentive.android.sdk.Log (the feedback service's logger): hands on to
// android.util.Log.
package com.apptentive.android.sdk;

public class Log {

    public static void d(String tag, String message) {
        android.util.Log.d(tag, String.valueOf(message));
    }

    public static void e(String tag, String message) {
        android.util.Log.e(tag, String.valueOf(message));
    }
}
