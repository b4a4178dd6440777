/*
 * Lesson asking the user to send a photo message, with wording chosen by the selfie flag. While it
 * runs the activity's proximity listener is unregistered; stop registers it again and drops the
 * photo button's elevation. A photo button tap passes the click to the current state, treats that
 * state as a PhotoState and marks it so the attach-audio lesson is scheduled, finishes this
 * lesson, and posts either a selfie capture or an image picker to the UI thread.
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

public class PhotoMessageLesson extends MessageLesson {

    /**
     * Selects both the description text and, on tap, takePhoto(true) versus selectImage().
     */
    private final boolean pictureTalkScenarioSelfie;

    public PhotoMessageLesson(SharedPreferences sharedPreferences, MessageActivity messageActivity, boolean pictureTalkScenarioSelfie) {
        super(sharedPreferences, messageActivity);
        this.pictureTalkScenarioSelfie = pictureTalkScenarioSelfie;
    }

    @Override
    public void start () {
        super.start();
        // Runs after super.start, so the overlay is already shown; proximity events stay off for
        // as long as the lesson runs.
        getMessageActivity().getProximityListener().unregister();
    }

    @Override
    public void stop() {
        // Mirrors start: the listener is registered again only if the lesson is running, matching
        // the unregister done when it started.
        if (this.isRunning()) {
            getMessageActivity().getProximityListener().register();
            ViewUtils.setElevation(getMessageActivity().getPhotoButton(), ScreenUtils.dp2px(getMessageActivity(), 0));
        }
        super.stop();
    }

    @Override
    public LessonSeries getSeries() {
        return LessonSeries.PhotoMessage;
    }

    @Override
    void initLesson() {
        MessageActivity messageActivity = getMessageActivity();
        int messageResourceId = pictureTalkScenarioSelfie ? R.string.tutorial_message_photo_desc_selfie : R.string.tutorial_message_photo_desc_interesting;
        String message = messageActivity.getResources().getString(messageResourceId);

        getLessonOverlay().setLessonWidth(getLessonWidth())
                .setLessonTipPosition(BubbleFrameLayout.TipPosition.Bottom)
                .setDesc(message)
                .setLessonTipOffset(ScreenUtils.dp2px(messageActivity, 40))
                .setBackgroundClickable(true)
                .setIconVisibility(View.GONE)
                .setTitleVisibility(View.GONE)
                .setDividerVisibility(View.GONE)
                .setConfirmButtonVisibility(View.GONE);
        EventTracker.getInstance().lessonStart(getLessonName());
    }

    @Override
    String getLessonName() {
        return "photo message action lesson";
    }

    @Override
    protected void addLessonToMessageActivity () {
        super.addLessonToMessageActivity();
        // Same lift as the attach-audio lesson: 12dp elevation and bring-to-front on the first
        // layout pass, then the listener removes itself.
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
        getMessageActivity().getPhotoButton().setOnPhotoButtonClickedListener(photoButton -> {
            getMessageActivity().getCurrentState().onPhotoButtonClicked(photoButton);
            // Requires that onPhotoButtonClicked has left the activity in a PhotoState; any other
            // state fails this cast.
            PhotoState photoState = (PhotoState) getMessageActivity().getCurrentState();
            photoState.setShouldStartAttachAudioLesson(true); // schedule attach audio lesson
            finish();
            // Posted, so the capture or picker runs after this click handler, including finish and
            // tracking, has returned.
            getMessageActivity().getUIThreadHandler().post(() -> {
                if (pictureTalkScenarioSelfie) {
                    photoState.takePhoto(true);
                } else {
                    photoState.selectImage();
                }
            });
            EventTracker.getInstance().lessonFinished(getLessonName());
        });
    }
}
