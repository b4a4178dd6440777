/*
 * Service that receives push extras in onStartCommand, builds a notification through
 * PushNotificationFactory and shows it. Each start is stopped with its own startId: after the
 * notification reports it is finished, or at once when nothing was built or parsing failed. The
 * service therefore stays alive while asynchronous work is still pending.
 */
package com.obletec.howler.gcm;

import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import com.google.inject.Inject;
import com.obletec.howler.gcm.notification.PushNotification;
import com.obletec.howler.service.ExceptionLogger;

import org.json.JSONException;

import roboguice.service.RoboService;

public class PushNotificationService extends RoboService {

    private static final String TAG = "PushNotificationService";

    @Inject
    PushNotificationFactory notificationFactory;

    @Override
    public IBinder onBind(Intent intent) {
        // Started only, never bound.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Bundle extras = intent.getExtras();
        if (!extras.isEmpty()) {  // has effect of unparcelling Bundle

            Log.d(TAG, "Received push notification: " + extras);

            try {
                PushNotification pushNotification = notificationFactory.createPushNotification(extras);
                if (pushNotification != null) {
                    // stopSelf(startId) runs when the notification calls back: once it is shown,
                    // or for NewMessageNotification after its event sync.
                    pushNotification.execute(()->stopSelf(startId));
                } else {
                    Log.w(TAG, "Received unknown push bundle " + extras);
                    stopSelf(startId);
                }
            } catch (JSONException e) {
                // Parse failures go to ExceptionLogger as well as logcat, and then this start is
                // stopped.
                ExceptionLogger.getInstance().log(e);
                Log.e(TAG, "Parse exception failed", e);
                stopSelf(startId);
            }
        }
        // If the service is killed before stopSelf(startId) runs, the system restarts it and
        // delivers the same intent again.
        return START_REDELIVER_INTENT;
    }

}
