package com.obletec.howler.message;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds messages from the server's JSON, picking the class by "type". A message the server holds
 * has been sent.
 */
public class MessageFactory {

    public Message create(JSONObject json) throws JSONException, InvalidMessageTypeException {
        Message message = newMessage(json.getString("type"));
        message.update(json);
        message.setSent(true);
        return message;
    }

    static Message newMessage(String type) throws InvalidMessageTypeException {
        if (TextMessage.TYPE.equals(type)) {
            return new TextMessage();
        } else if (AudioMessage.TYPE.equals(type)) {
            return new AudioMessage();
        } else if (PhotoMessage.TYPE.equals(type)) {
            return new PhotoMessage();
        } else if (StickerMessage.TYPE.equals(type)) {
            return new StickerMessage();
        }
        throw new InvalidMessageTypeException(type);
    }
}
