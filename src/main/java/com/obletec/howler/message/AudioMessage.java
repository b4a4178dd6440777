/*
 * Models a voice message on top of Message. The duration travels in the metadata object, the audio
 * URL comes from the top level of the server's JSON, and the local path is the upload source. Its
 * visitor hook and type string let MessageFactory and MessageDAO pick this class.
 */
package com.obletec.howler.message;

import com.obletec.howler.util.JsonUtils;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A voice message. My own keeps the recorded file; a received one has the server's audio URL.
 * The duration is in milliseconds.
 */
public class AudioMessage extends Message {
    static final String TYPE = "audio";
    static final String AUDIO_PART = "audio";

    private String localAudioPath;
    private String audioUrl;
    private long duration;

    public AudioMessage() {
    }

    /**
     * Used for my own recording; the server URL stays null until update runs on the server's copy.
     */
    public AudioMessage(String file, long duration, String to) {
        this.localAudioPath = file;
        this.duration = duration;
        setTo(to);
    }

    public Long getDuration() {
        return duration;
    }

    public String getLocalAudioPath() {
        return localAudioPath;
    }

    void setLocalAudioPath(String localAudioPath) {
        this.localAudioPath = localAudioPath;
    }

    public String getAudioUrl() {
        return audioUrl;
    }

    void setAudioUrl(String audioUrl) {
        this.audioUrl = audioUrl;
    }

    @Override
    public void update(JSONObject json) throws JSONException {
        // super.update sets the duration through setRawMeta when metadata is present, and only
        // then is the URL read.
        super.update(json);
        audioUrl = JsonUtils.optString(json, "audio_url");
    }

    @Override
    public String getType() {
        return TYPE;
    }

    @Override
    public JSONObject getRawMeta() {
        return meta("duration", duration);
    }

    @Override
    void setRawMeta(JSONObject meta) {
        // optLong gives 0 when the key is absent.
        duration = meta.optLong("duration");
    }

    @Override
    public Map<String, File> getFileMap() {
        Map<String, File> files = new HashMap<>();
        files.put(AUDIO_PART, new File(localAudioPath));
        return files;
    }

    @Override
    public boolean hasAudio() {
        return true;
    }

    @Override
    public Object acceptVisitor(MessageVisitor visitor) {
        return visitor.processAudioMessage(this);
    }
}
