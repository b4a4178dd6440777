package com.obletec.howler.service.audio;

/**
 * Progress updates arrive on a timer thread; the others on the thread driving the player.
 */
public interface AudioPlayerListener {
    void onPlay();

    void onPause();

    void onReady();

    void onPlayEnd();

    /**
     * From 0 to 1.
     */
    void onPlayProgressUpdate(float progress);

    void onPlayerError(AudioPlayerError error);
}
