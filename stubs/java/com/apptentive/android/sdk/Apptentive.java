// Stand-in for com.apptentive.android.sdk.Apptentive (feedback service; the served version lacks
// these calls): a plain stand-in that shows and sends nothing.
package com.apptentive.android.sdk;

import android.app.Activity;

import com.apptentive.android.sdk.module.rating.impl.GooglePlayRatingProvider;

import java.util.Map;

public class Apptentive {

    public static void setRatingProvider(GooglePlayRatingProvider ratingProvider) {
    }

    public static void onStart(Activity activity) {
    }

    public static void onStop(Activity activity) {
    }

    /** True when an interaction was shown for the event; none is. */
    public static boolean engage(Activity activity, String event) {
        return false;
    }

    /** True when the message center was shown; it is not. */
    public static boolean showMessageCenter(Activity activity, Map<String, String> customData) {
        return false;
    }
}
