/*
 * Base of all push notifications. Subclasses supply the title and content, and may replace the tap
 * PendingIntent. execute builds a system notification from these and reports completion through
 * ExecuteHandler. The notification cancels itself on tap, plays the bundled new_message sound, and
 * by default opens MainActivity.
 */
package com.obletec.howler.gcm.notification;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.obletec.howler.R;
import com.obletec.howler.ui.MainActivity;

public abstract class PushNotification {

    /**
     * Used for system services, resources and intents; subclasses reach it through getContext.
     */
    private final Context context;

    public PushNotification(Context context) {
        this.context = context;
    }


    public abstract String getTitle();

    public abstract String getContent();

    /**
     * Calls handler, if any, once the notification is shown. A subclass that finishes later passes
     * no handler here and calls onExecuteFinished itself.
     */
    public void execute(ExecuteHandler handler) {
        showNotification();
        if (handler != null) {
            handler.onExecuteFinished();
        }
    }

    private void showNotification() {
        long when = System.currentTimeMillis();

        PendingIntent contentIntent = getPendingIntent();

        // Create notification
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        String title = getTitle();
        // The expanded BigTextStyle shows the whole content.
        Notification notification = new Notification.Builder(context)
                .setSmallIcon(R.drawable.ic_notification)
                .setWhen(when)
                .setContentTitle(title)
                .setContentText(getContent())
                .setContentIntent(contentIntent)
                .setAutoCancel(true)
                .setStyle(new Notification.BigTextStyle().bigText(getContent()))
                .setSound(Uri.parse(String.format("android.resource://%s/%d", context.getPackageName(), R.raw.new_message)))
                .build();

        // Every notification uses id 0, so a new one replaces the one still shown instead of
        // stacking beside it.
        notificationManager.notify(0, notification);
    }

    protected PendingIntent getPendingIntent() {
        Intent intent = new Intent(context, MainActivity.class);
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent for MainActivity; the
        // trailing null is the options Bundle.
        return PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT, null);
    }

    protected Context getContext() {
        return context;
    }

    /**
     * Signals that execute's work is done; PushNotificationService stops its start when this is
     * called.
     */
    public interface ExecuteHandler {
        void onExecuteFinished();
    }

}
