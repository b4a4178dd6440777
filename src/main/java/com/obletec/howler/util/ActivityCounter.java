/*
 * Tracks how many activities lie between onStart and onStop by adding one on each started callback
 * and subtracting one on each stopped callback. All other lifecycle callbacks are ignored. Each
 * change passes the new and the previous count to the listener, so it can spot moves from 0 to 1
 * and from 1 to 0.
 */
package com.obletec.howler.util;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

/**
 * Counts started (visible) activities and reports every change of the count to its listener.
 */
public class ActivityCounter implements Application.ActivityLifecycleCallbacks {

    /**
     * The count is only correct if this object is registered before any activity starts. Otherwise
     * the stops of earlier activities can drive it below zero.
     */
    private int runningActivityCount = 0;
    private ActivityCounterListener listener;

    public void setListener(ActivityCounterListener listener) {
        this.listener = listener;
    }

    public int getRunningActivityCount() {
        return runningActivityCount;
    }

    /**
     * The listener is read when the count changes, so a listener set later sees only later
     * changes.
     */
    private void changeCount(int delta) {
        int oldCount = runningActivityCount;
        runningActivityCount += delta;
        if (listener != null) {
            listener.onActivityCountChanged(runningActivityCount, oldCount);
        }
    }

    @Override
    public void onActivityStarted(Activity activity) {
        changeCount(1);
    }

    @Override
    public void onActivityStopped(Activity activity) {
        changeCount(-1);
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }

    public interface ActivityCounterListener {
        void onActivityCountChanged(int activityCount, int oldActivityCount);
    }
}
