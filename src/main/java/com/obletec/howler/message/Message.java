package com.obletec.howler.message;

import com.obletec.howler.Entity;
import com.obletec.howler.user.Me;
import com.obletec.howler.user.ObletecUser;

import java.io.File;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A message of a room. id is the server's id and stays null for my own message until the server
 * answers; requestId is the client id sent with it. The per-type data travels as the metadata
 * object, which the server echoes.
 */
public abstract class Message extends Entity {
    private String id;
    private String to;
    private String senderUserId;
    private ObletecUser senderUser;
    private boolean read;
    private boolean sent;
    private String error;
    private String requestId;

    public abstract String getType();

    public abstract JSONObject getRawMeta();

    abstract void setRawMeta(JSONObject meta) throws JSONException;

    /**
     * The files to upload, by multipart part name.
     */
    public abstract Map<String, File> getFileMap();

    public abstract boolean hasAudio();

    public abstract Object acceptVisitor(MessageVisitor visitor);

    /**
     * Applies the server's copy. Local file paths are kept; the created time replaces the
     * provisional one of a message being sent.
     */
    @Override
    public void update(JSONObject json) throws JSONException {
        super.update(json);
        id = json.getString("id");
        to = json.getString("to");
        senderUserId = json.getString("sender_id");
        setCreatedTime(json.getLong("created_time"));
        if (!json.isNull("client_id")) {
            requestId = json.getString("client_id");
        }
        JSONObject meta = json.optJSONObject("metadata");
        if (meta != null) {
            setRawMeta(meta);
        }
    }

    /**
     * The metadata of a type that carries one value.
     */
    static JSONObject meta(String key, Object value) {
        try {
            return new JSONObject().put(key, value);
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }

    public String getId() {
        return id;
    }

    void setId(String id) {
        this.id = id;
    }

    /**
     * The room id.
     */
    public String getTo() {
        return to;
    }

    public void setTo(String to) {
        this.to = to;
    }

    public String getSenderUserId() {
        return senderUserId;
    }

    public void setSenderUserId(String senderUserId) {
        this.senderUserId = senderUserId;
    }

    public ObletecUser getSenderUser() {
        return senderUser;
    }

    public void setSenderUser(ObletecUser senderUser) {
        this.senderUser = senderUser;
    }

    public boolean isMyMessage(Me me) {
        return senderUserId != null && senderUserId.equals(me.getUserId());
    }

    public boolean isRead() {
        return read;
    }

    public void setRead(boolean read) {
        this.read = read;
    }

    public boolean isSent() {
        return sent;
    }

    public void setSent(boolean sent) {
        this.sent = sent;
    }

    /**
     * Records why sending failed.
     */
    public void setError(Exception e) {
        this.error = String.valueOf(e);
    }

    String getErrorText() {
        return error;
    }

    void setErrorText(String error) {
        this.error = error;
    }

    public String getRequestId() {
        return requestId;
    }

    public void setRequestId(String requestId) {
        this.requestId = requestId;
    }
}
