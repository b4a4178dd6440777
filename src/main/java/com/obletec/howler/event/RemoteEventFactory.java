/*
 * Turns one event JSON object into the matching RemoteEvent by its "type" string, wiring in the
 * service component that event acts on. A missing type key raises JSONException and an
 * unrecognised type raises UnknownEventTypeException. processEvents logs either one and moves on
 * to the next event.
 */
package com.obletec.howler.event;

import com.obletec.howler.HowlerService;
import com.obletec.howler.message.MessageManager;
import com.obletec.howler.room.RoomManager;
import com.obletec.howler.service.WebSocketClient;
import com.obletec.howler.user.ObletecUserManager;
import com.obletec.howler.user.Me;

import org.json.JSONException;
import org.json.JSONObject;

public class RemoteEventFactory {
    private final HowlerService service;

    public RemoteEventFactory(HowlerService service) {
        this.service = service;
    }

    public RemoteEvent createRemoteEvent(JSONObject jsonObject)
            throws JSONException, UnknownEventTypeException {
        String type = jsonObject.getString("type");

        // Fetched on every call, before the type is checked, so an event uses whatever components
        // the service holds when it is created.
        MessageManager messageManager = service.getMessageManager();
        WebSocketClient webSocketClient = service.getWebSocketClient();
        RoomManager roomManager = service.getRoomManager();
        ObletecUserManager obletecUserManager = service.getObletecUserManager();
        Me me = service.getMe();

        RemoteEvent event;

        // Matching is exact and case-sensitive; "Ping" would fall through to the exception.
        if (type.equals("ping")) {
            event = new RemotePingEvent(jsonObject, webSocketClient);
        } else if (type.equals("message_arrive")) {
            event = new RemoteMessageArriveEvent(jsonObject, messageManager);
        } else if (type.equals("room_create")) {
            event = new RemoteRoomCreateEvent(jsonObject, roomManager);
        } else if (type.equals("room_update")) {
            event = new RemoteRoomUpdateEvent(jsonObject, roomManager, me);
        } else if (type.equals("user_update")) {
            event = new RemoteUserUpdateEvent(jsonObject, obletecUserManager);
        } else if (type.equals("contact_update")) {
            event = new RemoteContactUpdateEvent(jsonObject, me);
        } else {
            throw new UnknownEventTypeException(type);
        }

        return event;
    }
}
