/*
 * Text notification that opens MessageActivity for the room whose id it reads from the payload's
 * "r" field when tapped. The activity's parent stack is placed behind it.
 */
package com.obletec.howler.gcm.notification;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.TaskStackBuilder;

import com.obletec.howler.ui.message.MessageActivity;

import org.json.JSONException;
import org.json.JSONObject;

public class OpenRoomNotification extends TextPushNotification {

    private final String roomId;

    public OpenRoomNotification(Context context, JSONObject serverData) throws JSONException {
        super(context, serverData);
        // getString throws JSONException when "r" is missing, so the payload must name a room
        // before this runs.
        roomId = serverData.getString("r");
    }


    @Override
    protected PendingIntent getPendingIntent() {
        Context context = getContext();
        Intent intent = new Intent(context, MessageActivity.class);
        intent.putExtra("room_id", roomId);
        TaskStackBuilder builder = TaskStackBuilder.create(context);
        builder.addParentStack(MessageActivity.class);
        builder.addNextIntent(intent);
        // With request code 0 and FLAG_UPDATE_CURRENT, a newer room notification overwrites the
        // room_id extra of the shared PendingIntent.
        return builder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);
    }
}
