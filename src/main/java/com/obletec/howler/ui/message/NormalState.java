package com.obletec.howler.ui.message;

import android.view.View;

import com.obletec.howler.message.Message;

/**
 * The idle chat screen. Record, photo and text input lead to their states, a tapped message opens,
 * and raising the phone plays the oldest unread audio message or else starts recording.
 */
public class NormalState extends ActivityState {
    public static final String TAG = "NormalState";

    public NormalState(MessageActivity messageActivity) {
        super(messageActivity);
    }

    /**
     * Also runs from MessageActivity.onCreate before the list, the proximity listener and the
     * lessons exist, so it only touches views.
     */
    @Override
    protected void onEnterState(OnStateChangeHandler handler) {
        MessageActivity activity = getActivity();
        activity.showRecordAndPhotoButton();
        activity.getSendTextButton().setVisibility(View.VISIBLE);
        activity.getSupportActionBar().setSubtitle(null);
        handler.onStateCompleted(this);
    }

    @Override
    protected void onLeaveState(OnStateChangeHandler handler) {
        handler.onStateCompleted(this);
    }

    @Override
    public void proximityStateChanged(boolean proximityOn) {
        MessageActivity activity = getActivity();
        if (proximityOn) {
            Message unreadMessage = activity.getOldestUnreadMessage(0);
            while (unreadMessage != null && !unreadMessage.hasAudio()) {
                unreadMessage = activity.getOldestUnreadMessage(unreadMessage.getCreatedTime());
            }
            if (unreadMessage != null) {
                activity.goToPlaybackState(unreadMessage, true, true);
            } else {
                activity.goToRecordingState(false, true);
            }
        } else {
            // The phone was lowered after the state that darkened the screen had ended.
            activity.displayBlackScreen(false);
        }
    }

    @Override
    public void onBackPressed() {
        getActivity().finish();
    }

    @Override
    public String toString() {
        return TAG;
    }
}
