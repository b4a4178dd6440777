package com.obletec.howler.ui.message;

import android.view.View;

import com.obletec.howler.service.EventTracker;
import com.obletec.howler.sticker.Sticker;
import com.obletec.howler.ui.widget.RecordingPanel;
import com.obletec.howler.ui.widget.StickerSelectedListener;

/**
 * Base of the states that show the recording panel. Showing it loads the sound stickers, and a
 * state that is a StickerSelectedListener gets the sticker taps and swipes.
 */
public abstract class RecordingPanelState extends ActivityState {

    RecordingPanelState(MessageActivity activity) {
        super(activity);
    }

    RecordingPanel getRecordingPanel() {
        return getActivity().recordingPanel;
    }

    void showRecordingPanel() {
        MessageActivity activity = getActivity();
        RecordingPanel recordingPanel = getRecordingPanel();
        recordingPanel.setStickers(activity.stickerManager.getStickers());
        recordingPanel.setStickerSelectedListener(this instanceof StickerSelectedListener ? (StickerSelectedListener) this : null);
        recordingPanel.setVisibility(View.VISIBLE);
        activity.cancelButton.setVisibility(View.VISIBLE);
    }

    void hideRecordingPanel() {
        MessageActivity activity = getActivity();
        getRecordingPanel().setVisibility(View.GONE);
        activity.cancelButton.setVisibility(View.GONE);
        activity.sendButton.setVisibility(View.GONE);
    }

    /**
     * A tapped sticker is previewed: its sound, if it has one, is played from the sticker folder.
     * Sending happens on a swipe.
     */
    public void stickerDidSelected(Sticker sticker) {
        MessageActivity activity = getActivity();
        if (sticker.getSoundFileName() != null) {
            activity.audioPlayer.play(activity.getSystemServiceProvider().getStickerFilePath() + sticker.getSoundFileName(), 1f);
        }
        EventTracker.getInstance().useSFX(sticker.getName());
    }
}
