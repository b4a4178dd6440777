/*
 * A message that refers to a sticker by id and has no file to upload. The id round-trips through
 * the metadata object. MessageDAO.loadRelations attaches the Sticker object, which stays null when
 * the id is not stored locally.
 */
package com.obletec.howler.message;

import com.obletec.howler.sticker.Sticker;
import com.obletec.howler.util.JsonUtils;

import java.io.File;
import java.util.Collections;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Carries only the sticker id; the sticker itself is looked up locally and may be unknown.
 */
public class StickerMessage extends Message {
    static final String TYPE = "sticker";

    private String stickerId;
    private Sticker sticker;

    public StickerMessage() {
    }

    public StickerMessage(String stickerId) {
        this.stickerId = stickerId;
    }

    public String getStickerId() {
        return stickerId;
    }

    public Sticker getSticker() {
        return sticker;
    }

    void setSticker(Sticker sticker) {
        // Set by MessageDAO.loadRelations after a query.
        this.sticker = sticker;
    }

    @Override
    public String getType() {
        return TYPE;
    }

    @Override
    public JSONObject getRawMeta() {
        // The sticker id is the only metadata, so it is what MessageDAO stores and what the server
        // echoes back.
        return meta("sticker_id", stickerId);
    }

    @Override
    void setRawMeta(JSONObject meta) throws JSONException {
        stickerId = JsonUtils.optString(meta, "sticker_id");
    }

    @Override
    public Map<String, File> getFileMap() {
        // Empty, so a sticker message uploads no parts.
        return Collections.emptyMap();
    }

    /**
     * True when the sticker is known and has a sound.
     */
    @Override
    public boolean hasAudio() {
        return sticker != null && sticker.getSoundFileName() != null;
    }

    @Override
    public Object acceptVisitor(MessageVisitor visitor) {
        return visitor.processStickerMessage(this);
    }
}
