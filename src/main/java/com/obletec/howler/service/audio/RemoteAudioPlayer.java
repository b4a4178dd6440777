package com.obletec.howler.service.audio;

import com.obletec.howler.service.FileManager;
import com.obletec.howler.service.Handler;
import com.obletec.howler.service.http.HttpClient;

import java.util.HashMap;
import java.util.Map;

/**
 * Plays items through the AudioPlayer, downloading the file first when it is not cached. Each file
 * is fetched once at a time. Call it on the main thread.
 */
public class RemoteAudioPlayer {
    private final AudioPlayer audioPlayer;
    private final HttpClient httpClient;
    private final FileManager fileManager;
    private final Handler mainHandler;
    private final Map<String, HttpClient.DownloadJob> downloadJobs = new HashMap<>();
    private RemoteAudioPlayerItem itemToPlay;

    public RemoteAudioPlayer(AudioPlayer audioPlayer, HttpClient httpClient, FileManager fileManager, Handler mainHandler) {
        this.audioPlayer = audioPlayer;
        this.httpClient = httpClient;
        this.fileManager = fileManager;
        this.mainHandler = mainHandler;
    }

    public void cache(RemoteAudioPlayerItem item) {
        download(item);
    }

    /**
     * Plays at once when the file is there; otherwise after its download ends, unless another
     * item was played or stop was called meanwhile. A failed download leaves the file missing,
     * which the player reports as an error to its listeners.
     */
    public void play(final RemoteAudioPlayerItem item, final float speed) {
        itemToPlay = item;
        HttpClient.DownloadJob job = download(item);
        if (job == null) {
            audioPlayer.play(item.getLocalPath(), speed);
            return;
        }
        job.addCompletionHandler(error -> mainHandler.post(() -> {
            if (itemToPlay == item) {
                audioPlayer.play(item.getLocalPath(), speed);
            }
        }));
    }

    public void pause() {
        audioPlayer.pause();
    }

    public void resume() {
        audioPlayer.resume();
    }

    public void stop() {
        itemToPlay = null;
        audioPlayer.stop();
    }

    public void addListener(AudioPlayerListener listener) {
        audioPlayer.addListener(listener);
    }

    public void removeListener(AudioPlayerListener listener) {
        audioPlayer.removeListener(listener);
    }

    /**
     * The running or new download of the item, or null when there is nothing to fetch.
     */
    private HttpClient.DownloadJob download(RemoteAudioPlayerItem item) {
        final String localPath = item.getLocalPath();
        if (item.getRemoteURL() == null || fileManager.getFile(localPath).exists()) {
            return null;
        }
        HttpClient.DownloadJob job = downloadJobs.get(localPath);
        if (job == null) {
            job = httpClient.download(item.getRemoteURL(), null, localPath);
            downloadJobs.put(localPath, job);
            job.addCompletionHandler(error -> mainHandler.post(() -> downloadJobs.remove(localPath)));
        }
        return job;
    }
}
