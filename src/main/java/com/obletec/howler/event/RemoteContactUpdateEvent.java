/*
 * A server event that passes its whole body to Me, which applies the contact changes; a body Me
 * cannot parse is logged rather than thrown.
 */
package com.obletec.howler.event;

import com.obletec.howler.service.ExceptionLogger;
import com.obletec.howler.user.Me;
import com.obletec.howler.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class RemoteContactUpdateEvent extends RemoteEvent {
    private final Me me;

    public RemoteContactUpdateEvent(JSONObject jsonObject, Me me) {
        super(jsonObject);
        this.me = me;
    }

    /**
     * The event holds "contacts" and optionally "users", in the shape of the /me/contacts reply.
     */
    @Override
    public void execute() {
        try {
            me.updateContacts(getJsonObject());
        } catch (JSONException e) {
            // Nothing is rethrown, so execute returns normally even when the body is malformed.
            ExceptionLogger.getInstance().log(e);
            Log.severe(this, "Malformed event body " + getJsonObject());
        }
    }
}
