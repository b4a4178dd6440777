/*
 * Room-created notification that behaves exactly as OpenRoomNotification, opening the payload's
 * "r" room with the text title.
 */
package com.obletec.howler.gcm.notification;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

public class RoomCreateNotification extends OpenRoomNotification {
    public RoomCreateNotification(Context context, JSONObject serverData) throws JSONException {
        super(context, serverData);
    }

}
