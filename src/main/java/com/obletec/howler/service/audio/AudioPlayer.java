/*
 * Callers start a file with play at a given speed and control it with pause, resume, stop and
 * seekTo. They follow progress through AudioPlayerListener callbacks, and setRoute picks the
 * speaker or the earpiece.
 */
package com.obletec.howler.service.audio;

/**
 * Plays one local audio file at a time.
 */
public interface AudioPlayer {
    void play(String path, float speed);

    void resume();

    void pause();

    void stop();

    void setVolume(float volume);

    long getDuration();

    long getCurrentPosition();

    void seekTo(long positionMs);

    void addListener(AudioPlayerListener listener);

    void removeListener(AudioPlayerListener listener);

    boolean isPlaying();

    boolean isPausing();

    void setRoute(Route route);

    void setStreamType(int streamType);
}
