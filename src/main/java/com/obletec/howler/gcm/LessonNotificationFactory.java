/*
 * Turns a lesson-reminder payload into a notification, choosing the kind by its "t" code; any
 * other code gives null, and a missing "t" makes getString throw JSONException.
 */
package com.obletec.howler.gcm;

import android.content.Context;

import com.google.inject.Inject;
import com.obletec.howler.gcm.notification.OpenCreateRoomNotification;
import com.obletec.howler.gcm.notification.OpenRoomNotification;
import com.obletec.howler.gcm.notification.TextPushNotification;
import com.obletec.howler.room.Room;
import com.obletec.howler.room.RoomManager;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class LessonNotificationFactory {

    @Inject
    RoomManager roomManager;


    public TextPushNotification create(Context context, JSONObject serverData) throws JSONException {
        TextPushNotification notification = null;

        String notificationType = serverData.getString("t");
        if ("omsgv".equals(notificationType)) {
            List<Room> rooms = roomManager.getRooms();
            if (rooms != null && rooms.size() > 0) {
                // The payload is changed in place so OpenRoomNotification's constructor can read
                // "r", which here is the id of the first room from RoomManager; with no rooms the
                // plain text notification is used instead.
                serverData.put("r", rooms.get(0).getId());
                notification = new OpenRoomNotification(context, serverData);
            } else {
                notification = new TextPushNotification(context, serverData);
            }
        } else if ("ocrv".equals(notificationType)) {
            notification = new OpenCreateRoomNotification(context, serverData);
        } else if ("omav".equals(notificationType)) {
            notification = new TextPushNotification(context, serverData);
        }
        return notification;
    }
}
