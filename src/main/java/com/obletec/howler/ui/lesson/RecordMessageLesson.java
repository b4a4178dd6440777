package com.obletec.howler.ui.lesson;

import android.view.View;
import android.view.ViewTreeObserver;

import com.obletec.howler.R;
import com.obletec.howler.service.EventTracker;
import com.obletec.howler.service.SharedPreferences;
import com.obletec.howler.ui.message.MessageActivity;
import com.obletec.howler.ui.widget.BubbleFrameLayout;
import com.obletec.howler.util.ScreenUtils;
import com.obletec.howler.util.ViewUtils;

/**
 * The record variant of the first-message lesson: a tip above the record button, which is raised
 * over the overlay. The first tap on either button ends the lesson and then acts as usual.
 */
public class RecordMessageLesson extends MessageLesson {

    public RecordMessageLesson(SharedPreferences sharedPreferences, MessageActivity messageActivity) {
        super(sharedPreferences, messageActivity);
    }

    @Override
    public LessonSeries getSeries() {
        return LessonSeries.Record;
    }

    @Override
    void initLesson() {
        MessageActivity messageActivity = getMessageActivity();
        // The record button sits left of the photo button, so the tip points left of centre.
        getLessonOverlay().setLessonWidth(getLessonWidth())
                .setLessonTipPosition(BubbleFrameLayout.TipPosition.Bottom)
                .setDesc(messageActivity.getString(getDescId()))
                .setLessonTipOffset(ScreenUtils.dp2px(messageActivity, -40))
                .setBackgroundClickable(true)
                .setIconVisibility(View.GONE)
                .setTitleVisibility(View.GONE)
                .setDividerVisibility(View.GONE)
                .setConfirmButtonVisibility(View.GONE);
        EventTracker.getInstance().lessonStart(getLessonName());
    }

    /**
     * The tip's text.
     */
    int getDescId() {
        return R.string.tutorial_message_record_desc;
    }

    @Override
    String getLessonName() {
        return EventTracker.RECORD_ACTION_LESSON;
    }

    /**
     * MessageLesson.stop puts the elevation back to 0.
     */
    @Override
    protected void addLessonToMessageActivity() {
        super.addLessonToMessageActivity();
        getMainLayout().getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                MessageActivity activity = getMessageActivity();
                ViewUtils.setElevation(activity.getRecordButton(), ScreenUtils.dp2px(activity, 12));
                activity.getRecordButton().bringToFront();
                getMainLayout().getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
        });
    }
}
