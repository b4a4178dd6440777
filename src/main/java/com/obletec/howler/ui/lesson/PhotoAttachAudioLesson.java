/*
 * Lesson that points at the photo button and asks the user to attach audio, with the tip at zero
 * offset. It keeps the PhotoState it was built with, so a photo button tap finishes the lesson and
 * starts recording on that state directly instead of going through the activity's current state.
 * After layout the photo button is raised and brought in front of the overlay. Only the photo
 * button handler is replaced here; the record button keeps the handler it already had.
 */
package com.obletec.howler.ui.lesson;

import android.view.View;
import android.view.ViewTreeObserver;

import com.obletec.howler.R;
import com.obletec.howler.service.EventTracker;
import com.obletec.howler.service.SharedPreferences;
import com.obletec.howler.ui.message.MessageActivity;
import com.obletec.howler.ui.message.PhotoState;
import com.obletec.howler.ui.widget.BubbleFrameLayout;
import com.obletec.howler.util.ScreenUtils;
import com.obletec.howler.util.ViewUtils;

public class PhotoAttachAudioLesson extends MessageLesson {

    /**
     * Held from construction rather than read from the activity when the tap happens.
     */
    private final PhotoState photoState;

    public PhotoAttachAudioLesson(PhotoState photoState, SharedPreferences sharedPreferences, MessageActivity messageActivity) {
        super(sharedPreferences, messageActivity);
        this.photoState = photoState;
    }

    @Override
    public LessonSeries getSeries() { return LessonSeries.PhotoAttachAudio; }

    @Override
    void initLesson() {
        MessageActivity messageActivity = getMessageActivity();

        // Only the description is shown: icon, title, divider and confirm button are hidden, and
        // the tip points down from the bubble's bottom edge with no offset.
        getLessonOverlay().setLessonWidth(getLessonWidth())
                .setLessonTipPosition(BubbleFrameLayout.TipPosition.Bottom)
                .setDesc(messageActivity.getResources().getString(R.string.tutorial_attach_audio))
                .setLessonTipOffset(ScreenUtils.dp2px(messageActivity, 0))
                .setBackgroundClickable(true)
                .setIconVisibility(View.GONE)
                .setTitleVisibility(View.GONE)
                .setDividerVisibility(View.GONE)
                .setConfirmButtonVisibility(View.GONE);
        EventTracker.getInstance().lessonStart(getLessonName());
    }

    @Override
    String getLessonName() { return "photo message attach lesson"; }

    @Override
    protected void addLessonToMessageActivity () {
        super.addLessonToMessageActivity();
        // On the first layout pass the photo button gets 12dp elevation and is brought to front,
        // so it stays visible and tappable above the overlay added over it; the listener then
        // removes itself.
        getMainLayout().getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                MessageActivity activity = getMessageActivity();
                ViewUtils.setElevation(activity.getPhotoButton(), ScreenUtils.dp2px(activity, 12));
                activity.getPhotoButton().bringToFront();
                getMainLayout().getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
        });
    }

    @Override
    protected void handleSendMessageButtonsEvent() {
        // Replaces the base handlers completely: recording starts on photoState instead of calling
        // onPhotoButtonClicked, and the record button is not touched.
        getMessageActivity().getPhotoButton().setOnPhotoButtonClickedListener(photoButton -> {
            finish();
            photoState.startRecording();
            EventTracker.getInstance().lessonFinished(getLessonName());
        });
    }
}
