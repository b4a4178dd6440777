/*
 * A callback run when a recorder has stopped and its file is complete.
 */
package com.obletec.howler.service.audio;

import com.obletec.howler.service.AudioRecorder;

public interface AudioRecorderOnStoppedHandler {
    void onStopped(AudioRecorder recorder);
}
