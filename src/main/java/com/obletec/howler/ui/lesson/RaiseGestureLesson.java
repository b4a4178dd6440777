/*
 * Lesson teaching the raise gesture. While it runs, the activity's proximity listener is replaced
 * by one that finishes the lesson on the first sensor change and then forwards the state to the
 * activity's current state. The overlay shows an icon built from a pulsing circle under a glyph,
 * plus the description and an OK button that also finishes the lesson. stop builds a fresh
 * proximity listener that calls back into the activity. Photo and record taps still go through the
 * base handlers.
 */
package com.obletec.howler.ui.lesson;

import android.animation.ObjectAnimator;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.obletec.howler.R;
import com.obletec.howler.service.EventTracker;
import com.obletec.howler.service.SharedPreferences;
import com.obletec.howler.ui.message.MessageActivity;
import com.obletec.howler.ui.widget.BubbleFrameLayout;
import com.obletec.howler.ui.widget.ProximityListener;
import com.obletec.howler.util.ScreenUtils;

public class RaiseGestureLesson extends MessageLesson {

    public RaiseGestureLesson(SharedPreferences sharedPreferences, MessageActivity messageActivity) {
        super(sharedPreferences, messageActivity);
    }

    @Override
    public void start () {
        super.start();
        MessageActivity messageActivity = getMessageActivity();
        // The old listener is unregistered before it is replaced, so it stops receiving sensor
        // events while the lesson's own listener is active.
        messageActivity.getProximityListener().unregister();
        messageActivity.setProximityListener(new ProximityListener(messageActivity, new ProximityListener.SensorEventListener() {
            @Override
            public void onSensorChanged(boolean state)
            {
                // Any change, for either value of state, ends the lesson; the state is still
                // passed on so the gesture also acts as usual.
                finish();
                messageActivity.getCurrentState().proximityStateChanged(state);
                EventTracker.getInstance().lessonFinished(getLessonName());
            }
        }));
        messageActivity.getProximityListener().register();
    }

    @Override
    public void stop() {
        // Hands proximity events back to the activity, which forwards them to its state.
        if (isRunning()) {
            MessageActivity messageActivity = getMessageActivity();
            messageActivity.getProximityListener().unregister();
            // The activity itself is the callback; a new object is built instead of reusing the
            // listener replaced in start.
            messageActivity.setProximityListener(new ProximityListener(messageActivity, messageActivity));
            messageActivity.getProximityListener().register();
        }
        super.stop();
    }

    @Override
    public LessonSeries getSeries() {
        return LessonSeries.Gesture;
    }

    @Override
    void initLesson() {
        MessageActivity messageActivity = getMessageActivity();

        // Unlike the photo lessons, the icon and confirm button stay visible; only the title is
        // hidden.
        getLessonOverlay().setLessonWidth(getLessonWidth())
                .setIcon(R.drawable.ic_tutorial_raise_gesture_bg)
                .setDesc(messageActivity.getString(R.string.tutorial_message_play_desc))
                .setTitleVisibility(View.GONE)
                .setLessonTipPosition(BubbleFrameLayout.TipPosition.Bottom)
                .setConfirmButtonText(messageActivity.getString(R.string.ok))
                .setConfirmButtonOnClick(v -> {
                    finish();
                    EventTracker.getInstance().lessonFinished(getLessonName());
                });

        // Two images are stacked in the icon container, the wave circle first and then the glyph,
        // so the glyph is drawn on top.
        FrameLayout iconImageContainerLayout = getLessonOverlay().getIconImageContainerLayout();
        final ImageView animatedImageView = new ImageView(getMessageActivity());
        animatedImageView.setImageResource(R.drawable.lesson_raise_gesture_wave_circle);
        // The circle is drawn at 30% opacity.
        animatedImageView.setAlpha(0.3f);

        // Scales from 1x to 2.5x over 400 ms and back again, repeating without end, so one pulse
        // out and in lasts 800 ms; X and Y use the same values, so the circle stays round.
        ObjectAnimator animationX = ObjectAnimator.ofFloat(animatedImageView,"scaleX", 1.0f, 2.5f);
        animationX.setDuration(400);
        animationX.setRepeatCount(ObjectAnimator.INFINITE);
        animationX.setRepeatMode(ObjectAnimator.REVERSE);
        animationX.start();
        ObjectAnimator animationY = ObjectAnimator.ofFloat(animatedImageView,"scaleY", 1.0f, 2.5f);
        animationY.setDuration(400);
        animationY.setRepeatCount(ObjectAnimator.INFINITE);
        animationY.setRepeatMode(ObjectAnimator.REVERSE);
        animationY.start();

        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.gravity = Gravity.CENTER;
        // A left margin of 7dp and a top margin of -10dp nudge the centred circle right and up.
        layoutParams.setMargins(ScreenUtils.dp2px(getMessageActivity(), 7), ScreenUtils.dp2px(getMessageActivity(), -10), 0, 0);
        iconImageContainerLayout.addView(animatedImageView, layoutParams);

        ImageView iconImageView = new ImageView(getMessageActivity());
        iconImageView.setImageResource(R.drawable.ic_lesson_raise_gesture_glyph);
        FrameLayout.LayoutParams newLayoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        newLayoutParams.gravity = Gravity.CENTER;
        iconImageContainerLayout.addView(iconImageView, newLayoutParams);

        // The start is logged only after the overlay and its animated icon are built.
        EventTracker.getInstance().lessonStart(getLessonName());
    }

    @Override
    String getLessonName() {
        return "raise gesture lesson";
    }

}
