package com.obletec.howler.ui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * Round record button: green with a dot when idle, red with a stop square and a ring showing the
 * recorded share of the maximum recording length while recording.
 */
public class RecordButton extends View {

    public enum State {
        Normal, Recording
    }

    /**
     * The recorder's maximum length, as bound to MAX_RECORDING_DURATION_MS in HowlerModule.
     */
    private static final int MAX_RECORDING_DURATION_MS = 300 * 1000;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF arcRect = new RectF();
    private State state = State.Normal;
    private int currentPositionMs;

    public RecordButton(Context context) {
        this(context, null);
    }

    public RecordButton(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RecordButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setClickable(true);
    }

    public void setState(State state) {
        this.state = state;
        currentPositionMs = 0;
        invalidate();
    }

    public void setCurrentPositionMs(int currentPositionMs) {
        this.currentPositionMs = currentPositionMs;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float radius = Math.min(getWidth(), getHeight()) / 2f;
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        boolean recording = state == State.Recording;
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(recording ? Color.rgb(229, 57, 53) : Color.rgb(0, 146, 117));
        canvas.drawCircle(cx, cy, radius, paint);

        paint.setColor(Color.WHITE);
        float inner = radius * 0.35f;
        if (recording) {
            canvas.drawRect(cx - inner, cy - inner, cx + inner, cy + inner, paint);
            drawRecordedShare(canvas, paint, arcRect, cx, cy, radius, currentPositionMs);
        } else {
            canvas.drawCircle(cx, cy, inner, paint);
        }
    }

    /**
     * The ring showing the recorded share of the maximum recording length, inside a round button
     * of the given centre and radius. PhotoButton draws it too while it records.
     */
    static void drawRecordedShare(Canvas canvas, Paint paint, RectF arcRect, float cx, float cy, float radius,
                                  int currentPositionMs) {
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(radius * 0.12f);
        arcRect.set(cx - radius * 0.8f, cy - radius * 0.8f, cx + radius * 0.8f, cy + radius * 0.8f);
        canvas.drawArc(arcRect, -90, 360f * Math.min(currentPositionMs, MAX_RECORDING_DURATION_MS)
                / MAX_RECORDING_DURATION_MS, false, paint);
    }
}
