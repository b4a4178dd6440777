/*
 * Adds a photo to AudioMessage and reuses its audio path, URL and duration, so a photo's metadata
 * is the inherited duration. The photo and thumbnail URLs come from the server's JSON, and the
 * local photo path is what gets uploaded. MessageDAO fills both the audio and the photo columns
 * for it, because it is an AudioMessage too.
 */
package com.obletec.howler.message;

import com.obletec.howler.util.JsonUtils;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A photo with an optional voice attached. It is an AudioMessage so that it shares the audio
 * bubble and playback.
 */
public class PhotoMessage extends AudioMessage {
    static final String TYPE = "photo";
    static final String PHOTO_PART = "photo";

    private String localPhotoPath;
    private String photoUrl;
    private String thumbnailUrl;

    public PhotoMessage() {
    }

    public PhotoMessage(String photoFile, String audioFile, long duration, String to) {
        // audioFile may be null when no voice was recorded; getFileMap and hasAudio allow for
        // that.
        super(audioFile, duration, to);
        this.localPhotoPath = photoFile;
    }

    /**
     * Null for a received photo.
     */
    public String getLocalPhotoPath() {
        return localPhotoPath;
    }

    void setLocalPhotoPath(String localPhotoPath) {
        this.localPhotoPath = localPhotoPath;
    }

    public String getPhotoUrl() {
        return photoUrl;
    }

    void setPhotoUrl(String photoUrl) {
        this.photoUrl = photoUrl;
    }

    public String getThumbnailUrl() {
        return thumbnailUrl;
    }

    void setThumbnailUrl(String thumbnailUrl) {
        this.thumbnailUrl = thumbnailUrl;
    }

    @Override
    public void update(JSONObject json) throws JSONException {
        // super.update applies the shared fields, the metadata and the audio URL before the photo
        // URLs are read.
        super.update(json);
        photoUrl = JsonUtils.optString(json, "photo_url");
        thumbnailUrl = JsonUtils.optString(json, "thumbnail_url");
    }

    @Override
    public String getType() {
        return TYPE;
    }

    @Override
    public Map<String, File> getFileMap() {
        Map<String, File> files = new HashMap<>();
        files.put(PHOTO_PART, new File(localPhotoPath));
        if (getLocalAudioPath() != null) {
            files.put(AUDIO_PART, new File(getLocalAudioPath()));
        }
        return files;
    }

    @Override
    public boolean hasAudio() {
        // Unlike AudioMessage, this is false for a photo with neither a recording nor an audio
        // URL.
        return getLocalAudioPath() != null || getAudioUrl() != null;
    }

    @Override
    public Object acceptVisitor(MessageVisitor visitor) {
        return visitor.processPhotoMessage(this);
    }
}
