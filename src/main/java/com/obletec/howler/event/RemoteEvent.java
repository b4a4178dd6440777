package com.obletec.howler.event;

import org.json.JSONObject;

import java.util.Date;

/**
 * An event from the server, built from one object of an event array by RemoteEventFactory.
 */
public abstract class RemoteEvent extends Event {
    private static final String CREATED_TIME_KEY = "created_time";

    private final JSONObject jsonObject;

    public RemoteEvent(JSONObject jsonObject) {
        this.jsonObject = jsonObject;
    }

    public JSONObject getJsonObject() {
        return jsonObject;
    }

    /**
     * The server time of the event, from "created_time" in epoch ms; 0 when the key is missing.
     * EventReceiver compares it with the last event time it stored.
     */
    public Date getDate() {
        return new Date(jsonObject.optLong(CREATED_TIME_KEY, 0));
    }

    public abstract void execute();
}
