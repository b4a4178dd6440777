/*
 * Applies a room creation event by inserting or updating the room from its "room" object. Any
 * failure is logged and swallowed, so the caller still counts the event as processed and advances
 * the last event time.
 */
package com.obletec.howler.event;

import com.obletec.howler.room.RoomManager;
import com.obletec.howler.service.ExceptionLogger;
import com.obletec.howler.util.Log;

import org.json.JSONObject;

public class RemoteRoomCreateEvent extends RemoteEvent {
    private final RoomManager roomManager;

    public RemoteRoomCreateEvent(JSONObject jsonObject, RoomManager roomManager) {
        super(jsonObject);
        this.roomManager = roomManager;
    }

    @Override
    public void execute() {
        try {
            roomManager.insertOrUpdateRoom(getJsonObject().getJSONObject("room"));
        } catch (Exception e) {
            ExceptionLogger.getInstance().log(e);
            Log.severe(this, "Malformed event body", e);
        }
    }
}
