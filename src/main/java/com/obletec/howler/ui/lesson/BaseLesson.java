package com.obletec.howler.ui.lesson;

import android.content.Context;

import com.obletec.howler.service.SharedPreferences;
import com.obletec.howler.ui.widget.LessonOverlay;
import com.obletec.howler.util.ScreenUtils;

/**
 * A one-time tip shown over a screen. Once finished, a lesson is stored as done in the app's
 * preferences and never starts again; logging out clears the preferences, so a new user sees the
 * lessons again.
 */
public abstract class BaseLesson {
    private final SharedPreferences sharedPreferences;
    private final Context context;
    private LessonOverlay lessonOverlay;
    private boolean running;

    public BaseLesson(SharedPreferences sharedPreferences, Context context) {
        this.sharedPreferences = sharedPreferences;
        this.context = context;
    }

    public void start() {
        running = true;
    }

    /**
     * Subclasses take their views off the screen here.
     */
    public void stop() {
        running = false;
    }

    /**
     * Marks the lesson done for good, then stops it if it runs. A lesson may be finished without
     * ever having started.
     */
    public void finish() {
        sharedPreferences.put(getFinishedKey(), true);
        sharedPreferences.sync();
        if (running) {
            stop();
        }
    }

    public boolean isRunning() {
        return running;
    }

    /**
     * The key depends on the lesson's class only, so a fresh instance built just to ask this
     * answers for the lesson shown elsewhere.
     */
    public boolean isFinished() {
        return sharedPreferences.getBoolean(getFinishedKey());
    }

    public boolean shouldStart() {
        return !isFinished() && !running;
    }

    public abstract LessonSeries getSeries();

    private String getFinishedKey() {
        return "lesson_finished_" + getClass().getSimpleName();
    }

    protected LessonOverlay getLessonOverlay() {
        if (lessonOverlay == null) {
            lessonOverlay = new LessonOverlay(context);
        }
        return lessonOverlay;
    }

    protected int getDeviceWidth() {
        return ScreenUtils.getDeviceWidth(context);
    }

    /**
     * The bubble is 280dp wide, or the screen width less 16dp on each side when that is smaller.
     */
    protected int getLessonWidth() {
        return Math.min(ScreenUtils.dp2px(context, 280),
                getDeviceWidth() - ScreenUtils.dp2px(context, 32));
    }

    protected Context getContext() {
        return context;
    }
}
