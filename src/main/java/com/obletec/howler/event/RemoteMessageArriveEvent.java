/*
 * A server event announcing a new message; execute passes the nested message object to the
 * MessageManager given at construction.
 */
package com.obletec.howler.event;

import com.obletec.howler.message.MessageManager;
import com.obletec.howler.service.ExceptionLogger;
import com.obletec.howler.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class RemoteMessageArriveEvent extends RemoteEvent {
    private final MessageManager messageManager;

    public RemoteMessageArriveEvent(JSONObject jsonObject, MessageManager messageManager) {
        super(jsonObject);
        this.messageManager = messageManager;
    }

    /**
     * Hands the "message" object to the MessageManager. A body without it is logged.
     */
    @Override
    public void execute() {
        try {
            // getJSONObject throws JSONException when "message" is missing or is not an object,
            // which lands in the catch below.
            messageManager.messageArrived(getJsonObject().getJSONObject("message"));
        } catch (JSONException e) {
            // Nothing is rethrown, so the event is dropped after the exception and the body are
            // logged.
            ExceptionLogger.getInstance().log(e);
            Log.severe(this, "Malformed event body " + getJsonObject());
        }
    }
}
