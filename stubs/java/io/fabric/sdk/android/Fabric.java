// Stand-in for io.fabric.sdk.android.Fabric (starts the crash-report service, not served): a plain
// stand-in that starts nothing.
package io.fabric.sdk.android;

import android.content.Context;

import com.crashlytics.android.Crashlytics;

public class Fabric {

    public static void with(Context context, Crashlytics... kits) {
    }
}
