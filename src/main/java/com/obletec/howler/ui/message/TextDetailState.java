package com.obletec.howler.ui.message;

import com.obletec.howler.message.Message;
import com.obletec.howler.message.TextMessage;
import com.obletec.howler.service.EventTracker;

/**
 * Shows the full text of one message over the chat. Back, or the detail's close button, returns to
 * the normal state.
 */
public class TextDetailState extends ActivityState {
    public static final String TAG = "TextDetailState";

    private final TextMessage message;

    public TextDetailState(MessageActivity messageActivity, TextMessage message) {
        super(messageActivity);
        this.message = message;
    }

    @Override
    protected void onEnterState(OnStateChangeHandler handler) {
        showDetail(message);
        handler.onStateCompleted(this);
    }

    @Override
    protected void onLeaveState(OnStateChangeHandler handler) {
        getActivity().closeTextMessageDetail();
        handler.onStateCompleted(this);
    }

    /**
     * Another text replaces the one shown; any other message opens as usual.
     */
    @Override
    public void onMessageClick(Message message) {
        if (message instanceof TextMessage) {
            showDetail((TextMessage) message);
        } else {
            super.onMessageClick(message);
        }
    }

    private void showDetail(TextMessage message) {
        getActivity().showTextMessageDetail(message);
        EventTracker.getInstance().viewText(message);
    }

    @Override
    public String toString() {
        return TAG;
    }
}
