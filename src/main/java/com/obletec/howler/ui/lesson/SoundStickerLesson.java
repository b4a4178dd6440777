package com.obletec.howler.ui.lesson;

import com.obletec.howler.R;
import com.obletec.howler.service.EventTracker;
import com.obletec.howler.service.SharedPreferences;
import com.obletec.howler.ui.message.MessageActivity;
import com.obletec.howler.ui.message.NormalState;

/**
 * Teaches the sound stickers of the recording panel (tap to hear, swipe up to send) with the
 * record lesson's tip above the record button. It comes on the idle screen once the room has a
 * sent message and the raise gesture lesson is over; the first tap on the record or photo button
 * ends it and then acts as usual.
 */
public class SoundStickerLesson extends RecordMessageLesson {

    private final SharedPreferences sharedPreferences;

    public SoundStickerLesson(SharedPreferences sharedPreferences, MessageActivity messageActivity) {
        super(sharedPreferences, messageActivity);
        this.sharedPreferences = sharedPreferences;
    }

    /**
     * Asked after every refresh of the list, so it is false while the lesson runs, and while the
     * screen is busy in another state than the normal one.
     */
    @Override
    public boolean shouldStart() {
        MessageActivity activity = getMessageActivity();
        return super.shouldStart() && activity.getCurrentState() instanceof NormalState
                && new RaiseGestureLesson(sharedPreferences, activity).isFinished()
                && activity.getMessageManager().getSentMessageCount(activity.getRoom().getId()) > 0;
    }

    @Override
    public LessonSeries getSeries() {
        return LessonSeries.Sticker;
    }

    @Override
    int getDescId() {
        return R.string.tutorial_message_sound_sticker_desc;
    }

    @Override
    String getLessonName() {
        return EventTracker.STICKER_LESSON;
    }
}
