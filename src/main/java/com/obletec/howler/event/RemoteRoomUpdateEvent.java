/*
 * Applies a room update by checking whether the current user appears in the room's members. For a
 * member the room is inserted or updated; otherwise the local copy is deleted by id. Failures are
 * logged rather than rethrown.
 */
package com.obletec.howler.event;

import com.obletec.howler.room.RoomManager;
import com.obletec.howler.service.ExceptionLogger;
import com.obletec.howler.user.Me;
import com.obletec.howler.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RemoteRoomUpdateEvent extends RemoteRoomCreateEvent {
    private final Me me;
    /**
     * Kept here because the parent's field is private to it.
     */
    private final RoomManager roomManager;
    private JSONObject roomObject;

    public RemoteRoomUpdateEvent(JSONObject jsonObject, RoomManager roomManager, Me me) {
        super(jsonObject, roomManager);
        this.me = me;
        this.roomManager = roomManager;
    }

    @Override
    public void execute() {
        try {
            roomObject = getJsonObject().getJSONObject("room");

            if (isRoomMember()) {
                roomManager.insertOrUpdateRoom(roomObject);
            } else {
                roomManager.deleteLocalRoom(roomObject.getString("id"));
            }
        } catch (Exception e) {
            ExceptionLogger.getInstance().log(e);
            Log.severe(this, "Malformed event body", e);
        }
    }

    private boolean isRoomMember() {
        try {
            JSONArray members = roomObject.getJSONArray("members");
            for (int i = 0; i < members.length(); ++i) {
                JSONObject member = members.getJSONObject(i);
                if (me.getUserId().equals(member.getString("id"))) {
                    return true;
                }
            }
            return false;
        } catch (JSONException e) {
            // Wrapped unchecked so the catch-all in execute logs a missing members list or member
            // id like any other malformed body.
            throw new RuntimeException(e);
        }
    }
}
