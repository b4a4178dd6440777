// Stand-in for com.apptentive.android.sdk.Apptentive (feedback service; the served version lacks
// these calls). It shows no interactions; its message center is a plain dialog whose messages,
// with the custom data the app attaches, go to the log, since the service cannot be reached.
package com.apptentive.android.sdk;

import android.app.Activity;
import android.app.AlertDialog;
import android.widget.EditText;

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

    /** Shows the message center; a message sent from it is logged with the custom data. */
    public static boolean showMessageCenter(Activity activity, final Map<String, String> customData) {
        final EditText messageEditText = new EditText(activity);
        messageEditText.setHint("Your message");
        new AlertDialog.Builder(activity)
                .setTitle("Message Center")
                .setView(messageEditText)
                .setPositiveButton("Send", (dialog, which) -> android.util.Log.i("Apptentive",
                        "message " + customData + ": " + messageEditText.getText()))
                .setNegativeButton("Close", null)
                .show();
        return true;
    }
}
