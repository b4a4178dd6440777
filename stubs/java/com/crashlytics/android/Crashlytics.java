// Stand-in for com.crashlytics.android.Crashlytics (crash-report service, not served): a plain
// stand-in that reports nothing.
package com.crashlytics.android;

public class Crashlytics {

    public static void log(String message) {
    }

    public static void log(int priority, String tag, String message) {
    }

    public static void logException(Throwable throwable) {
    }

    public static class Builder {

        public Builder disabled(boolean disabled) {
            return this;
        }

        public Crashlytics build() {
            return new Crashlytics();
        }
    }
}
