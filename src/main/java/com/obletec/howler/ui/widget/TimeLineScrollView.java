/*
 * Polls the horizontal scroll offset every 100 ms and turns changes in it into scroll start, move
 * and end callbacks, plus a click callback for a short touch that never scrolled. One runnable
 * drives this: each constructor posts it, and it reposts itself after every run. On each run it
 * compares the current offset with the previous one and steps a four-state status. onTouchEvent
 * records when a touch began, clears the moved flag and restarts the polling cycle. Callbacks fire
 * only while detection is enabled and a listener is set, but the polling continues either way.
 */
package com.obletec.howler.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.HorizontalScrollView;

import com.obletec.howler.util.Log;

public class TimeLineScrollView extends HorizontalScrollView {
    private static final String TAG = "TimeLineScrollView";
    private OnScrollViewListener onScrollViewListener;
    private Status currentStatus = Status.IDLE;
    private int preX;
    private long startTime;
    private boolean isDetect = false;
    private boolean isTouching = false;
    private boolean hasMoved = false;
    /**
     * Poll interval in milliseconds for detectRunnable, used both by its self-repost and by the
     * restart on touch down.
     */
    private final int delay = 100;

    /**
     * One tick of the state machine. IDLE becomes START once the offset changes. START or MOVE
     * becomes END when the offset stays the same across one poll, and stays MOVE otherwise. END
     * falls back to IDLE on the following tick.
     */
    Runnable detectRunnable = new Runnable() {
        @Override
        public void run() {
            if (isDetect && onScrollViewListener != null) {
                int currentX = getScrollX();
                if (currentStatus == Status.IDLE) {
                    if (currentX != preX) {
                        onScrollViewListener.onScrollStart();
                        currentStatus = Status.START;
                    }
                } else if (currentStatus == Status.START || currentStatus == Status.MOVE) {
                    if (currentX == preX) {
                        Log.info(TAG, "onScrollEnd:" + getScrollX());
                        onScrollViewListener.onScrollEnd();
                        currentStatus = Status.END;
                    } else {
                        onScrollViewListener.onScrollMove();
                        currentStatus = Status.MOVE;
                        hasMoved = true;
                    }
                } else if (currentStatus == Status.END) {
                    // END lasts exactly one tick, so a new scroll can only be reported as a start
                    // on a later tick.
                    currentStatus = Status.IDLE;
                }
                // Stored after the status step so the next tick compares against this poll's
                // offset.
                preX = currentX;

                if (!isTouching) {
                    long currentTime = System.currentTimeMillis();
                    // A click is a released touch that is back in IDLE within 200 ms of touch down
                    // and never reached MOVE. For example, down at 1000 and the next tick at 1100
                    // gives 100, which is under 200, so the click fires.
                    if (currentStatus == Status.IDLE && currentX == preX &&
                            currentTime - startTime < 200 && !hasMoved) {
                        // Pushes the start time back 200 ms so later ticks for the same touch fail
                        // the time test. In the example, the tick at 1200 sees 1200 - 900 = 300
                        // and does not fire again.
                        startTime = currentTime - 200;
                        onScrollViewListener.onClick();
                    }
                }
            }
            // Reposts even when detection is off or there is no listener, so polling never stops
            // once started.
            postDelayed(detectRunnable, delay);
        }
    };

    public TimeLineScrollView(Context context) {
        super(context);
        post(detectRunnable);
    }

    public TimeLineScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
        post(detectRunnable);
    }

    public TimeLineScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        post(detectRunnable);
    }

    public void setOnScrollViewListener(OnScrollViewListener onScrollViewListener) {
        this.onScrollViewListener = onScrollViewListener;
    }

    public void setDetectEnabled(boolean isDetect) {
        this.isDetect = isDetect;
    }

    private enum Status {
        IDLE, START, MOVE, END
    }

    public static interface OnScrollViewListener {
        public void onScrollStart();

        public void onScrollEnd();

        public void onScrollMove();

        public void onTouchDown();

        public void onTouchUp();

        public void onClick();
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN: {
                if (onScrollViewListener != null) {
                    onScrollViewListener.onTouchDown();
                }
                startTime = System.currentTimeMillis();
                isTouching = true;
                hasMoved = false;
                // Removing the pending run first keeps a single polling chain and restarts it 100
                // ms after the touch.
                removeCallbacks(detectRunnable);
                postDelayed(detectRunnable, delay);
                break;
            }
            case MotionEvent.ACTION_UP: {
                if (onScrollViewListener != null) {
                    onScrollViewListener.onTouchUp();
                }
                isTouching = false;
                break;
            }
        }
        // The parent class still handles the event, so the scrolling itself is unchanged.
        return super.onTouchEvent(ev);
    }
}
