package com.obletec.howler.event;

import com.obletec.howler.service.WebSocketClient;
import com.obletec.howler.util.Log;

import org.json.JSONObject;

/**
 * Answers the server's ping with a pong over the same socket.
 */
public class RemotePingEvent extends RemoteEvent {
    private static final String PONG = "{\"type\":\"pong\"}";

    private final WebSocketClient webSocketClient;

    public RemotePingEvent(JSONObject jsonObject, WebSocketClient webSocketClient) {
        super(jsonObject);
        this.webSocketClient = webSocketClient;
    }

    /**
     * A failed send is only logged; the socket's close handling reconnects.
     */
    @Override
    public void execute() {
        try {
            webSocketClient.send(PONG);
        } catch (Exception e) {
            Log.warning(this, "Fail to answer ping: " + e);
        }
    }
}
