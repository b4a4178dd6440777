package com.obletec.howler.service;

import com.obletec.howler.service.audio.AudioRecorderOnProgressUpdateHandler;
import com.obletec.howler.service.audio.AudioRecorderOnStoppedHandler;

/**
 * Records audio to a file. The file is complete only once the stopped handler runs.
 */
public interface AudioRecorder {
    interface AudioRecorderOnMaxDurationReachedHandler {
        void onMaxDurationReached(AudioRecorder recorder);
    }

    void start(String filePath);

    void pause();

    void resume();

    void stop(AudioRecorderOnStoppedHandler handler);

    int getMaxDurationMs();

    int getCurrentPositionMs();

    AudioRecorderState getState();

    double getVolumePercentage();

    /**
     * The recent peak level in dB.
     */
    double getAveragePower();

    void setOnProgressUpdateHandler(AudioRecorderOnProgressUpdateHandler handler);

    void setOnMaxDurationReachedHandler(AudioRecorderOnMaxDurationReachedHandler handler);
}
