package com.obletec.howler.service.audio;

/**
 * Audio to play from a local file, fetched first from the remote URL when there is one and the
 * file is not there yet.
 */
public class RemoteAudioPlayerItem {
    private final String remoteURL;
    private final String localPath;

    public RemoteAudioPlayerItem(String remoteURL, String localPath) {
        this.remoteURL = remoteURL;
        this.localPath = localPath;
    }

    /**
     * Absolute, or null for audio that exists only on the device.
     */
    public String getRemoteURL() {
        return remoteURL;
    }

    public String getLocalPath() {
        return localPath;
    }
}
