package com.obletec.howler.gcm;

import android.content.Context;
import android.content.Intent;

import com.parse.ParsePushBroadcastReceiver;

/**
 * Hands each received Parse push, with its "com.parse.Data" extra, to PushNotificationService,
 * which shows the app's own notification in place of Parse's default one.
 */
public class ParsePushReceiver extends ParsePushBroadcastReceiver {

    @Override
    protected void onPushReceive(Context context, Intent intent) {
        context.startService(new Intent(context, PushNotificationService.class).putExtras(intent));
    }
}
