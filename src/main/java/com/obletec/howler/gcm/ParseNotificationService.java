/*
 * Registers this device for push notifications when the authenticator reports it is not yet
 * registered: the current Parse installation is saved in the background, and only after that save
 * succeeds is its installation id sent to the server through the authenticator. Both steps report
 * only through logging, and the method returns before either completes, so callers get no result.
 */
package com.obletec.howler.gcm;

import android.content.SharedPreferences;
import android.util.Log;

import com.google.inject.Inject;
import com.obletec.howler.auth.Authenticator;
import com.parse.ParseException;
import com.parse.ParseInstallation;
import com.parse.SaveCallback;

public class ParseNotificationService implements NotificationService{
    public static final String TAG = "ParseNotification";
    /**
     * Bundle key whose value is the push payload as a JSON string; PushNotificationFactory parses
     * it.
     */
    public static final String PARSE_DATA = "com.parse.Data";


    @Inject
    Authenticator authenticator;

    @Inject
    private SharedPreferences sharePreferences;

    @Override
    public void registerNotificationIfNeeded(String userId) {
        boolean isRegistered = authenticator.isRegisteredRemoteNotification();
        if (!isRegistered) {
            final ParseInstallation installation = ParseInstallation.getCurrentInstallation();
            installation.saveInBackground(new SaveCallback() {

                @Override
                public void done(ParseException e) {
                    if (e != null) {
                        Log.e(TAG, "Save parse installation failed", e);
                    } else {
                        //saving the ParseInstallation to our server
                        authenticator.registerParseInstallationId(installation.getInstallationId(), (exception) -> {
                            if (exception != null) {
                                Log.e(TAG, "register parse installation id failure");
                            }
                            else {
                                Log.d(TAG, "register parse installation success");
                            }
                        });
                    }
                }
            });
        }
    }
}
