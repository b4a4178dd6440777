/*
 * Applies a user update by inserting or updating the user from the event's "user" object. Only
 * JSON errors are caught and logged here; any other exception reaches the caller, where
 * processEvents logs it and skips storing that event's time.
 */
package com.obletec.howler.event;

import com.obletec.howler.service.ExceptionLogger;
import com.obletec.howler.user.ObletecUserManager;
import com.obletec.howler.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class RemoteUserUpdateEvent extends RemoteEvent {
    private final ObletecUserManager obletecUserManager;

    public RemoteUserUpdateEvent(JSONObject jsonObject, ObletecUserManager obletecUserManager) {
        super(jsonObject);
        this.obletecUserManager = obletecUserManager;
    }

    @Override
    public void execute() {
        try {
            obletecUserManager.insertOrUpdateUser(getJsonObject().getJSONObject("user"));
        } catch (JSONException e) {
            ExceptionLogger.getInstance().log(e);
            Log.severe(this, "Malformed event body " + getJsonObject());
        }
    }
}
