/*
 * Drives the message screen while a voice clip is recorded: entering starts an audio recorder
 * writing to a freshly generated file path, shows the recording panel and keeps the record
 * button's position in step with the recorder. Send, cancel, a sticker fling or lost audio focus
 * each move the activity to another state. Leaving hides the panel and, if the recorder is still
 * recording or paused, stops it and reports the state change complete only from the stop callback.
 * The file path and recorder are set on entry and read by the send handler, so onEnterState must
 * run before onSendButtonClick.
 */
package com.obletec.howler.ui.message;

import android.content.Context;
import android.os.Vibrator;
import android.view.View;
import android.widget.Toast;

import com.obletec.howler.R;
import com.obletec.howler.message.Message;
import com.obletec.howler.service.AudioRecorder;
import com.obletec.howler.service.AudioRecorderState;
import com.obletec.howler.service.EventTracker;
import com.obletec.howler.service.audio.Route;
import com.obletec.howler.sound.SoundMedia;
import com.obletec.howler.sticker.Sticker;
import com.obletec.howler.ui.widget.RecordButton;
import com.obletec.howler.ui.widget.RecordingPanel;
import com.obletec.howler.ui.widget.StickerSelectedListener;
import com.obletec.howler.util.FileUtils;

public class RecordingState extends RecordingPanelState implements StickerSelectedListener {
    public static final String TAG = "RecordingState";
    /**
     * Recordings must be longer than this many milliseconds to be sent; a clip of exactly 1000 ms
     * is still rejected because the check is strictly greater.
     */
    private static final int MINIMUM_RECORDING_DURATION = 1000;

    /**
     * Chooses where leaveState goes: the waiting-for-new-message state when true, otherwise a
     * fresh NormalState.
     */
    private final boolean backToWaitingNewMessageWhenFinished;
    private final boolean proximityEnabled;
    private final Vibrator vibrator;
    private String recordingFilePath;
    private AudioRecorder audioRecorder;

    public RecordingState(MessageActivity messageActivity, boolean backToWaitingNewMessageWhenFinished,
                          boolean proximityEnabled) {
        super(messageActivity);
        vibrator = (Vibrator) messageActivity.getSystemService(Context.VIBRATOR_SERVICE);
        this.backToWaitingNewMessageWhenFinished = backToWaitingNewMessageWhenFinished;
        this.proximityEnabled = proximityEnabled;
    }

    @Override
    protected void onEnterState(final OnStateChangeHandler handler) {
        final MessageActivity activity = getActivity();
        activity.getSendTextButton().setVisibility(View.GONE);
        // With a wired headset plugged in, the speakerphone is switched off so audio stays on the
        // headset.
        if (getActivity().getAudioManager().isWiredHeadsetOn()) {
            getActivity().audioManager.setSpeakerphoneOn(false);
        }
        activity.sendButton.setVisibility(View.VISIBLE);
        activity.soundMedia.play(SoundMedia.Type.RECORDING_START);
        activity.recordButton.setState(RecordButton.State.Recording);
        proximityStateChanged(proximityEnabled);
        recordingFilePath = FileUtils.generateRecordingFilePath(activity.systemServiceProvider);
        audioRecorder = activity.getAudioRecorder();
        // Reaching the recorder's maximum duration only stops playback; the recording state itself
        // is not left here.
        audioRecorder.setOnMaxDurationReachedHandler(audioRecorder -> activity.audioPlayer.stop());
        audioRecorder.start(recordingFilePath);
        showRecordingPanel();
        RecordingPanel recordingPanel = getRecordingPanel();
        recordingPanel.setAudioRecorder(audioRecorder);
        // The update is posted through the activity's UI-thread handler so the record button is
        // changed on that thread, whatever thread delivers the progress.
        recordingPanel.setOnProgressUpdateHandler(progress -> getActivity().getUIThreadHandler()
                .post(() -> getActivity().recordButton.setCurrentPositionMs(audioRecorder.getCurrentPositionMs())));
        recordingPanel.setMode(RecordingPanel.Mode.RECORDING);
        activity.showRecordButtonOnlyInCenter();
        handler.onStateCompleted(this);
        EventTracker.getInstance().startRecord(activity.getRoom(), proximityEnabled);
    }

    @Override
    void onLossAudioFocus() {
        getActivity().goToNormalState();
    }

    @Override
    protected void onLeaveState(final OnStateChangeHandler handler) {
        hideRecordingPanel();
        final MessageActivity activity = getActivity();
        activity.getSendTextButton().setVisibility(View.VISIBLE);
        activity.recordButton.setState(RecordButton.State.Normal);
        activity.showRecordAndPhotoButton();
        // A recorder that is neither recording nor paused needs no stop, so completion is reported
        // at once; otherwise it comes from the stop callback, after the recorder has finished.
        if (audioRecorder.getState() != AudioRecorderState.Recording &&
                audioRecorder.getState() != AudioRecorderState.Paused) {
            handler.onStateCompleted(this);
        } else {
            activity.audioPlayer.stop();
            audioRecorder.stop(r -> handler.onStateCompleted(this));
        }
    }

    @Override
    void onSendButtonClick() {
        final MessageActivity activity = getActivity();
        // Duration is captured before leaving the state so it reflects the recording as it stands
        // at the moment of the click.
        final int durationMs = audioRecorder.getCurrentPositionMs();
        leaveState();
        // For example, 1500 ms is sent with its file path and duration, while 800 ms only shows
        // the too-short toast and nothing is sent.
        if (durationMs > MINIMUM_RECORDING_DURATION) {
            // The recorder is stopped here only if still running, with an empty callback, so
            // sending goes ahead without waiting for the stop to finish.
            if (audioRecorder.getState() == AudioRecorderState.Recording ||
                    audioRecorder.getState() == AudioRecorderState.Paused) {
                audioRecorder.stop(r -> {
                });
            }
            activity.sendAudioMessage(recordingFilePath, durationMs);
            activity.soundMedia.play(SoundMedia.Type.SEND_MESSAGE);
        } else {
            Toast.makeText(getActivity(), R.string.too_short_recording, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    void onCancelButtonClick() {
        EventTracker.getInstance().cancelRecord();
        leaveState();
    }

    @Override
    public void onMessageClick(Message message) {
    }

    @Override
    public String toString() {
        return TAG;
    }

    @Override
    public void proximityStateChanged(boolean proximityEnabled) {
        final MessageActivity activity = getActivity();
        activity.displayBlackScreen(proximityEnabled);
        // Proximity routes playback to the earpiece receiver, otherwise to the speaker; a 30 ms
        // vibration marks only the switch into proximity mode.
        activity.audioPlayer.setRoute(proximityEnabled ? Route.RECEIVER : Route.SPEAKER);
        if (proximityEnabled) {
            vibrator.vibrate(30);
        }
    }

    private void leaveState() {
        MessageActivity activity = getActivity();
        if (backToWaitingNewMessageWhenFinished) {
            activity.goToWaitingMessageState();
        } else {
            activity.goToState(new NormalState(activity));
        }
    }

    @Override
    public void stickerFling(Sticker sticker) {
        getActivity().sendStickerMessage(sticker);
        getActivity().goToNormalState();
    }
}
