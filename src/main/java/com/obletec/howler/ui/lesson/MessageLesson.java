/*
 * Base for lessons drawn over the message screen. start() runs the subclass's initLesson setup,
 * adds the shared lesson overlay to the activity's main layout, shows it with animation, and then
 * replaces the photo and record button handlers so that a tap ends the lesson before doing the
 * usual action. stop() undoes this only while the lesson is running: it puts back handlers that
 * forward straight to the activity's current state, removes the overlay and resets both buttons'
 * elevation. Subclasses supply initLesson, getLessonName and getSeries, and may override the add
 * and handler steps.
 */
package com.obletec.howler.ui.lesson;

import android.graphics.Point;
import android.view.ViewTreeObserver;
import android.widget.RelativeLayout;

import com.obletec.howler.R;
import com.obletec.howler.service.EventTracker;
import com.obletec.howler.service.SharedPreferences;
import com.obletec.howler.ui.message.MessageActivity;
import com.obletec.howler.util.ScreenUtils;
import com.obletec.howler.util.ViewUtils;

public abstract class MessageLesson extends BaseLesson {

    private MessageActivity messageActivity;

    /**
     * Null until addLessonToMessageActivity runs; getMainLayout and the overlay removal depend on
     * start having added the overlay first.
     */
    private RelativeLayout mainLayout;

    public MessageLesson(SharedPreferences sharedPreferences, MessageActivity messageActivity) {
        super(sharedPreferences, messageActivity);
        this.messageActivity = messageActivity;
    }

    @Override
    public void start () {
        super.start();
        // The overlay is configured before it is attached and shown; the subclasses here also log
        // the lesson start inside initLesson.
        initLesson();
        addLessonToMessageActivity();
        getLessonOverlay().showLessonLayoutWithAnimation();
        // Handlers are swapped last, once the overlay is visible.
        handleSendMessageButtonsEvent();
    }

    @Override
    public void stop() {
        // Only a running lesson undoes its changes, which keeps stop from touching a mainLayout
        // that is still null.
        if (isRunning())
        {
            restoreSendMessageButtonsEvent();
            removeLessonFromMessageActivity();
            // Resetting to 0 also covers subclasses that raise a button, such as the photo button
            // lifted to 12dp.
            ViewUtils.setElevation(messageActivity.getRecordButton(), 0);
            ViewUtils.setElevation(messageActivity.getPhotoButton(), 0);
        }
        super.stop();
    }

    public MessageActivity getMessageActivity() {
        return messageActivity;
    }

    public RelativeLayout getMainLayout() {
        return mainLayout;
    }

    protected void addLessonToMessageActivity () {
        mainLayout = (RelativeLayout)messageActivity.getWindow().findViewById(R.id.main_layout);
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        mainLayout.addView(getLessonOverlay(), lp);
        // Positioning waits for the next layout pass, when the record button's Y and the bubble's
        // measured height are known; the listener removes itself so it runs once.
        getMainLayout().getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                MessageActivity activity = getMessageActivity();
                Point lessonTipPosition = new Point();
                // Centres the bubble: a device width of 1080 and a lesson width of 800 give x =
                // 540 - 400 = 140.
                lessonTipPosition.x = getDeviceWidth() / 2 - getLessonWidth() / 2;
                // The bubble's bottom sits 16dp above the record button's top: button at y=1500,
                // bubble 300 high and 16dp = 48px at 3x density give y = 1152.
                lessonTipPosition.y = (int)activity.getRecordButton().getY() - getLessonOverlay().getLessonBubbleLayout().getHeight() - ScreenUtils.dp2px(activity, 16);
                getLessonOverlay().setLessonPosition(lessonTipPosition);
                getMainLayout().getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
        });
    }

    protected void handleSendMessageButtonsEvent() {
        // Each tap ends the lesson, then performs the usual action through the activity's current
        // state, then records the finish.
        messageActivity.getPhotoButton().setOnPhotoButtonClickedListener(photoButton -> {
            finish();
            messageActivity.getCurrentState().onPhotoButtonClicked(photoButton);
            EventTracker.getInstance().lessonFinished(getLessonName());
        });

        messageActivity.getRecordButton().setOnClickListener(v -> {
            finish();
            messageActivity.getCurrentState().recordButtonTouched();
            EventTracker.getInstance().lessonFinished(getLessonName());
        });
    }

    /**
     * These handlers only forward to the current state, without finishing the lesson or tracking
     * anything.
     */
    private void restoreSendMessageButtonsEvent() {
        messageActivity.getPhotoButton().setOnPhotoButtonClickedListener(photoButton -> {
            messageActivity.getCurrentState().onPhotoButtonClicked(photoButton);
        });
        messageActivity.getRecordButton().setOnClickListener(v -> {
            messageActivity.getCurrentState().recordButtonTouched();
        });
    }

    private void removeLessonFromMessageActivity() {
        mainLayout.removeView(getLessonOverlay());
    }

    abstract void initLesson();
    abstract String getLessonName();
    @Override
    public abstract LessonSeries getSeries();
}
