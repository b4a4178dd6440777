package com.obletec.howler.service.audio;

/**
 * Called off the main thread with the recorded share of the maximum duration.
 */
public interface AudioRecorderOnProgressUpdateHandler {
    void onRecordProgressUpdate(float progress);
}
