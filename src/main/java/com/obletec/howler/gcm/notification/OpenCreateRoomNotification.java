/*
 * Text notification whose tap opens CreateRoomActivity, with that activity's declared parent stack
 * behind it, instead of the main screen.
 */
package com.obletec.howler.gcm.notification;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.TaskStackBuilder;

import com.obletec.howler.ui.room.CreateRoomActivity;

import org.json.JSONException;
import org.json.JSONObject;

public class OpenCreateRoomNotification extends TextPushNotification {

    public OpenCreateRoomNotification(Context context, JSONObject serverData) throws JSONException {
        super(context, serverData);
    }

    @Override
    protected PendingIntent getPendingIntent() {
        Context context = getContext();
        Intent intent = new Intent(context, CreateRoomActivity.class);
        TaskStackBuilder builder = TaskStackBuilder.create(context);
        builder.addParentStack(CreateRoomActivity.class);
        builder.addNextIntent(intent);
        // Request code 0 with FLAG_UPDATE_CURRENT reuses a matching earlier PendingIntent and
        // updates its extras.
        return builder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);
    }
}
