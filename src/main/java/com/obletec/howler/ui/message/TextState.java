package com.obletec.howler.ui.message;

import android.widget.EditText;

import com.obletec.howler.sound.SoundMedia;
import com.obletec.howler.util.SoftKeyboardUtils;

/**
 * Typing a text message. The keyboard is up while this state is current.
 */
public class TextState extends ActivityState {
    public static final String TAG = "TextState";

    public TextState(MessageActivity messageActivity) {
        super(messageActivity);
    }

    @Override
    protected void onEnterState(OnStateChangeHandler handler) {
        EditText textInputEditText = getActivity().getTextInputEditText();
        textInputEditText.requestFocus();
        SoftKeyboardUtils.showKeyboard(getActivity(), textInputEditText);
        handler.onStateCompleted(this);
    }

    /**
     * The typed text stays in the field.
     */
    @Override
    protected void onLeaveState(OnStateChangeHandler handler) {
        EditText textInputEditText = getActivity().getTextInputEditText();
        SoftKeyboardUtils.hideKeyboard(getActivity(), textInputEditText);
        textInputEditText.clearFocus();
        handler.onStateCompleted(this);
    }

    /**
     * Sends the trimmed text unless it is empty, then clears the field; clearing asks for this
     * state again, which the activity ignores.
     */
    @Override
    void onSendTextButtonClick() {
        MessageActivity activity = getActivity();
        String text = activity.getTextInputEditText().getText().toString().trim();
        if (!text.isEmpty()) {
            activity.sendTextMessage(text);
            activity.soundMedia.play(SoundMedia.Type.SEND_MESSAGE);
            activity.getTextInputEditText().setText("");
        }
    }

    @Override
    void onRecyclerViewScrolled() {
        getActivity().goToNormalState();
    }

    @Override
    public String toString() {
        return TAG;
    }
}
