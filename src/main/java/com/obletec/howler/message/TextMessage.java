/*
 * A message that carries only text. Its meta is a JSON object with the single key "text", which
 * getRawMeta writes and setRawMeta reads back. It has no files to upload and no audio, and
 * visitors are routed to processTextMessage.
 */
package com.obletec.howler.message;

import com.obletec.howler.util.JsonUtils;

import java.io.File;
import java.util.Collections;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class TextMessage extends Message {
    static final String TYPE = "text";

    private String text;

    /**
     * The text stays null until setRawMeta assigns it.
     */
    public TextMessage() {
    }

    public TextMessage(String text, String to) {
        this.text = text;
        setTo(to);
    }

    public String getText() {
        return text;
    }

    @Override
    public String getType() {
        return TYPE;
    }

    @Override
    public JSONObject getRawMeta() {
        return meta("text", text);
    }

    @Override
    void setRawMeta(JSONObject meta) throws JSONException {
        text = JsonUtils.optString(meta, "text");
    }

    @Override
    public Map<String, File> getFileMap() {
        return Collections.emptyMap();
    }

    @Override
    public boolean hasAudio() {
        return false;
    }

    @Override
    public Object acceptVisitor(MessageVisitor visitor) {
        return visitor.processTextMessage(this);
    }
}
