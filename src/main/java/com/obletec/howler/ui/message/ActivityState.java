package com.obletec.howler.ui.message;

import android.content.Intent;

import com.obletec.howler.message.Message;
import com.obletec.howler.message.PhotoMessage;
import com.obletec.howler.message.TextMessage;
import com.obletec.howler.ui.adapter.MessageRecyclerAdapter;
import com.obletec.howler.ui.widget.PhotoButton;

/**
 * One mode of MessageActivity. The activity hands every user action to its current state, and a
 * state moves on with the activity's goTo*State methods. The defaults here are what an idle screen
 * does.
 */
public abstract class ActivityState {

    /**
     * Told when entering or leaving has finished; the activity stays locked in its state change
     * until then.
     */
    interface OnStateChangeHandler {
        void onStateCompleted(ActivityState state);
    }

    private final MessageActivity activity;

    ActivityState(MessageActivity activity) {
        this.activity = activity;
    }

    MessageActivity getActivity() {
        return activity;
    }

    /**
     * Must end with handler.onStateCompleted(this), at once or later.
     */
    protected abstract void onEnterState(OnStateChangeHandler handler);

    /**
     * Must end with handler.onStateCompleted(this), at once or later.
     */
    protected abstract void onLeaveState(OnStateChangeHandler handler);

    void onCancelButtonClick() {
    }

    void onSendButtonClick() {
    }

    void onSwitchCameraButtonClick() {
    }

    void onLossAudioFocus() {
    }

    void onGainAudioFocus() {
    }

    void onRecyclerViewScrolled() {
    }

    void onTextInputClick() {
        activity.goToTextState();
    }

    void onSendTextButtonClick() {
    }

    void onPlayButtonClick(PhotoMessage message) {
    }

    void onImageLoaded(PhotoMessage message) {
    }

    void onImageViewPagerDragging() {
    }

    void onImageViewerToggleFullScreen() {
    }

    public void onBackPressed() {
        activity.goToNormalState();
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    /**
     * Opens the message: a text in its detail view; a photo, or anything with audio, in playback.
     */
    public void onMessageClick(Message message) {
        if (message instanceof TextMessage) {
            activity.goToTextDetailState((TextMessage) message);
        } else if (message instanceof PhotoMessage || message.hasAudio()) {
            activity.goToPlaybackState(message, false, false);
        }
    }

    public void proximityStateChanged(boolean proximityOn) {
    }

    public void recordButtonTouched() {
        activity.goToRecordingState(false, false);
    }

    public void onPhotoButtonClicked(PhotoButton button) {
        activity.goToPhotoState(false);
    }

    /**
     * Called after every bind of a message row, so a state can show its own marks on it.
     */
    public void updateMessageViewHolder(MessageRecyclerAdapter.ViewHolder holder, Message message) {
    }
}
