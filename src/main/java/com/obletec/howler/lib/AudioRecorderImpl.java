/*
 * Wraps an EnhanceAudioRecorder and keeps its own state, which starts at Initial and changes only
 * through changeState. start sets the output file, prepares the library unless the state is
 * Prepared or Paused, then starts recording along with a fixed-rate timer that reports progress as
 * position over maximum duration. pause and resume stop and restart that timer around the
 * library's pause and start. stop cancels the timer before passing the completion callback to the
 * library, and reaching the maximum duration also cancels it before notifying.
 */
package com.obletec.howler.lib;

import android.content.Context;
import android.util.Log;

import com.obletec.howler.service.AudioRecorder;
import com.obletec.howler.service.AudioRecorderState;
import com.obletec.howler.service.audio.AudioRecorderOnProgressUpdateHandler;
import com.obletec.howler.service.audio.AudioRecorderOnStoppedHandler;
import com.invisibi.audio.EnhanceAudioRecorder;

import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

import static com.obletec.howler.service.AudioRecorderState.Initial;
import static com.obletec.howler.service.AudioRecorderState.Paused;
import static com.obletec.howler.service.AudioRecorderState.Prepared;
import static com.obletec.howler.service.AudioRecorderState.Recording;
import static com.obletec.howler.service.AudioRecorderState.Stopping;

public class AudioRecorderImpl implements AudioRecorder, EnhanceAudioRecorder.OnInfoListener {

    private static final String TAG = "AudioRecorder";

    /**
     * Given to the library as its limit and used by the progress timer as the denominator of the
     * progress fraction.
     */
    private final int maxDurationMs;

    private final EnhanceAudioRecorder enhanceAudioRecorder;

    /**
     * Read by start and stop to decide what to do; onInfo can set it back to Initial.
     */
    private AudioRecorderState state = Initial;

    private String recordingFilePath;

    /**
     * Period of the progress timer, so roughly 33 reports per second while recording.
     */
    public static final int UPDATE_PROGRESS_INTERVAL = 30; // ms
    /**
     * Only the latest timer runs, because setting one up cancels the previous one first.
     */
    private Timer updateProgressTimer;
    private AudioRecorderOnProgressUpdateHandler progressUpdateHandler;

    public AudioRecorderImpl(Context context, int maxDurationMs) {
        enhanceAudioRecorder =  new EnhanceAudioRecorder(context);
        enhanceAudioRecorder.setOnInfoListener(this);
        enhanceAudioRecorder.setMaxDuration(maxDurationMs);
        this.maxDurationMs = maxDurationMs;
    }

    @Override
    public void setOnMaxDurationReachedHandler(AudioRecorderOnMaxDurationReachedHandler handler) {
        // Registered with the library rather than stored here; the library's recorder argument is
        // ignored and this wrapper is passed on instead. The state is not changed here.
        enhanceAudioRecorder.setOnReachMaxDurationStoppedHandler(
                (audioRecord) -> {
                    tearDownProgressReportTimer();
                    handler.onMaxDurationReached(this);
                });
    }

    @Override
    public void setOnProgressUpdateHandler(AudioRecorderOnProgressUpdateHandler progressUpdateHandler) {
        this.progressUpdateHandler = progressUpdateHandler;
    }

    public void prepare() {
        try {
            Log.d(TAG, "Prepare");
            enhanceAudioRecorder.prepare();
            // Reached only if the library's prepare returned; on IOException the state stays as it
            // was, which start checks right after calling this.
            changeState(Prepared);
        } catch (IOException e) {
           Log.e(TAG, "Prepare failed", e);
        }
    }

    @Override
    public void start(String recordingFilePath) {
        this.recordingFilePath = recordingFilePath;

        EnhanceAudioRecorder.RecordingParameters recordingParameters = enhanceAudioRecorder.getRecordingParameter();
        recordingParameters.setOutputFilePath(this.recordingFilePath);
        enhanceAudioRecorder.setRecordingParameter(recordingParameters);

        try {
            // A Prepared or Paused recorder starts as it is; any other state is prepared first.
            // When that fails, nothing starts and the state stays as it was.
            if (state != Prepared && state != Paused) {
                prepare();
                if (state != Prepared) {
                    return;
                }
            }

            setUpProgressReportTimer();
            enhanceAudioRecorder.start();
            changeState(Recording);
            Log.d(TAG, "Start recording at " + recordingFilePath);
        } catch(Exception e) {
            // The state is not Recording, and no progress is reported.
            tearDownProgressReportTimer();
            Log.e(TAG, "Couldn't record audio", e);
        }
    }

    @Override
    public void pause() {
        // Cancelled first so no progress reports arrive while paused.
        tearDownProgressReportTimer();
        enhanceAudioRecorder.pause();
        changeState(Paused);
    }

    @Override
    public void resume() {
        setUpProgressReportTimer();
        enhanceAudioRecorder.start();
        changeState(Recording);
    }

    @Override
    public void stop(final AudioRecorderOnStoppedHandler handler) {
        // TODO: state support
        if (state != Initial) {
            try {
                tearDownProgressReportTimer();
                // The handler may be null; when it is set, it receives this wrapper rather than
                // the library's recorder.
                enhanceAudioRecorder.stop((recorder) -> {
                    if (handler != null) {
                        handler.onStopped(this);
                    }
                });
                // Set only when the library's stop call returned without throwing; a throw leaves
                // the state unchanged and is logged.
                changeState(Stopping);
            } catch (IllegalStateException e) {
                //TODO: Check state
                Log.w(TAG, "Illegal state when stopping recorder");
            } catch (RuntimeException e) {
                Log.e(TAG, "RuntimeException occurs, reason:" +  e.getMessage());
            }
        }
    }

    @Override
    public int getMaxDurationMs() {
        return maxDurationMs;
    }

    @Override
    public void onInfo(EnhanceAudioRecorder audioRecorder, int what, int extra) {
        switch (what) {
            // Only info code 7879 with extra 0 is handled; it resets the state to Initial so the
            // next start prepares again, and other codes are ignored.
            case 7879:
                if (extra == 0) {
                    // TODO: call stop method
                    changeState(Initial);
                }
                break;
        }

    }

    private void changeState(AudioRecorderState state) {
        Log.d(TAG, "change state to " + state);
        this.state = state;
    }

    @Override
    public int getCurrentPositionMs() {
        return enhanceAudioRecorder.getCurrentPosition();
    }

    public String getRecordingFilePath() {
        return recordingFilePath;
    }

    @Override
    public AudioRecorderState getState() {
        return state;
    }

    @Override
    public double getVolumePercentage() {
        return enhanceAudioRecorder.getVoiceVolumePercentage();
    }

    @Override
    public double getAveragePower() {
        return enhanceAudioRecorder.getPeakVolumeDb();
    }

    private void setUpProgressReportTimer() {
        tearDownProgressReportTimer();
        updateProgressTimer = new Timer();
        updateProgressTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                if (progressUpdateHandler != null) {
                    // Runs on the Timer's background thread, so the handler is called off the main
                    // thread. Example: at 15000 ms of a 60000 ms limit this reports 0.25, while a
                    // limit of 0 gives an infinite or NaN value from float division.
                    float progress = (float) getCurrentPositionMs() / maxDurationMs;
                    progressUpdateHandler.onRecordProgressUpdate(progress);
                }
            }
        }, 0, UPDATE_PROGRESS_INTERVAL);
    }

    /**
     * The cancelled Timer stays in the field, and cancelling it again later has no effect.
     */
    private void tearDownProgressReportTimer() {
        if (updateProgressTimer != null) {
            updateProgressTimer.cancel();
        }
    }

}
