/*
 * Keeps the screen waiting for the next incoming message: while active it listens to the message
 * manager and shows a waiting subtitle, and removes both on leave. Each arriving message for the
 * current room decides the next state: text goes to normal, audio to playback with the last known
 * proximity, anything else is only marked read, and the list then scrolls to the end. Covering the
 * proximity sensor jumps straight to recording, while scrolling, the record button or the photo
 * button leave for their own states.
 */
package com.obletec.howler.ui.message;

import com.obletec.howler.R;
import com.obletec.howler.message.Message;
import com.obletec.howler.message.MessageManager;
import com.obletec.howler.message.TextMessage;
import com.obletec.howler.ui.widget.PhotoButton;

public class WaitingMessageState extends ActivityState implements MessageManager.MessageArriveEventListener {

    /**
     * Last value given to proximityStateChanged, false until the first call; it is handed on when
     * an audio message starts playback.
     */
    private boolean proximityEnabled;

    public WaitingMessageState(MessageActivity messageActivity) {
        super(messageActivity);
    }

    @Override
    protected void onEnterState(OnStateChangeHandler handler) {
        getActivity().getMessageManager().addMessageArriveEventListener(this);
        getActivity().refreshMessages(null);
        getActivity().getSupportActionBar().setSubtitle(getActivity().getResources().getString(R.string.waiting_new_message_subtitle));
        handler.onStateCompleted(this);
    }

    @Override
    protected void onLeaveState(OnStateChangeHandler handler) {
        getActivity().getMessageManager().removeMessageArriveEventListener(this);
        getActivity().getSupportActionBar().setSubtitle("");
        handler.onStateCompleted(this);
    }

    @Override
    public void onMessageArrive(Message message) {
        // Messages addressed to another room are ignored entirely, without marking them read or
        // scrolling.
        if (!getActivity().getRoom().getId().equals(message.getTo())) return;
        // The text check comes first, so a text message goes to the normal state even if it also
        // reports audio.
        if (message instanceof TextMessage) {
            getActivity().goToNormalState();
        } else if (message.hasAudio()) {
            getActivity().goToPlaybackState(message, true, proximityEnabled);
        } else{
            getActivity().getMessageManager().markMessageRead(message);
        }
        getActivity().scrollToEnd();
    }

    @Override
    public void proximityStateChanged(boolean proximityEnabled) {
        this.proximityEnabled = proximityEnabled;
        getActivity().displayBlackScreen(proximityEnabled);
        if (proximityEnabled) {
            // Covering the sensor starts recording straight away from this state; uncovering it
            // only clears the black screen.
            getActivity().goToRecordingState(true, true);
        }
    }

    @Override
    void onRecyclerViewScrolled() {
        getActivity().goToNormalState();
    }

    @Override
    public void recordButtonTouched() {
        getActivity().goToRecordingState(true, false);
    }

    @Override
    public void onPhotoButtonClicked(PhotoButton photoButton) {
        getActivity().goToPhotoState(true);
    }
}
