/*
 * Keeps the last 40 amplitudes in a ring buffer in which nextSample points at the oldest slot, the
 * one the next sample overwrites. updateWithAmplitude writes under a lock on the array and
 * requests a redraw with postInvalidate, which works from any thread. onDraw reads under the same
 * lock, starting at nextSample so the oldest bar is leftmost.
 */
package com.obletec.howler.ui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * Scrolling bar graph of the latest recording amplitudes, newest on the right. Amplitudes may
 * arrive from the recorder's timer thread.
 */
public class WaveView extends View {
    private static final int SAMPLE_COUNT = 40;

    private final float[] samples = new float[SAMPLE_COUNT];
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int nextSample;

    public WaveView(Context context) {
        this(context, null);
    }

    public WaveView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public WaveView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        paint.setColor(Color.rgb(0, 146, 117));
    }

    /**
     * @param normalizedAmplitude linear amplitude from 0 to 1; values outside are clamped
     */
    public void updateWithAmplitude(float normalizedAmplitude) {
        synchronized (samples) {
            samples[nextSample] = Math.max(0f, Math.min(1f, normalizedAmplitude));
            // After the 40th slot the index wraps to 0, so each new sample replaces the oldest
            // one.
            nextSample = (nextSample + 1) % SAMPLE_COUNT;
        }
        postInvalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float slotWidth = (float) getWidth() / SAMPLE_COUNT;
        float centerY = getHeight() / 2f;
        // Silent slots still show a short bar, reaching at least 1 px or a fortieth of the height
        // from the centre, whichever is larger.
        float minHalfHeight = Math.max(1f, getHeight() / 40f);
        synchronized (samples) {
            for (int i = 0; i < SAMPLE_COUNT; i++) {
                float halfHeight = Math.max(minHalfHeight, samples[(nextSample + i) % SAMPLE_COUNT] * centerY);
                // Each bar is half its slot wide and centred in it. With a width of 400 px, slots
                // are 10 px and bar 0 spans 2.5 to 7.5.
                float left = i * slotWidth + slotWidth / 4;
                canvas.drawRect(left, centerY - halfHeight, left + slotWidth / 2, centerY + halfHeight, paint);
            }
        }
    }
}
