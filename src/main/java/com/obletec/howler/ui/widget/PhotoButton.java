/*
 * Draws a round, clickable button. Its fill colour comes from its state, or is light grey when
 * disabled, and its white inner mark is a dot only in RECORD and a square in every other state. In
 * RECORDING it also draws the progress ring through RecordButton.drawRecordedShare, passing this
 * view's own paint and arc rectangle. setState clears the recorded position, so calling it after
 * setCurrentPositionMs empties the ring. Taps go through performClick to the click listener.
 */
package com.obletec.howler.ui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * Round photo button. Its colour follows the state, and while recording a ring shows the recorded
 * share of the maximum recording length. A tap is reported with the button itself.
 */
public class PhotoButton extends View {

    public enum State {
        NORMAL, SELECTING_PHOTO_SOURCE, TAKE_PHOTO, RECORD, RECORDING
    }

    public interface OnPhotoButtonClickedListener {
        void onPhotoButtonClicked(PhotoButton button);
    }

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF arcRect = new RectF();
    private State state = State.NORMAL;
    private int currentPositionMs;
    private OnPhotoButtonClickedListener onPhotoButtonClickedListener;

    public PhotoButton(Context context) {
        this(context, null);
    }

    public PhotoButton(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PhotoButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setClickable(true);
    }

    /**
     * Any call, even one that repeats the current state, sets the position back to zero, so each
     * new recording's ring starts empty.
     */
    public void setState(State state) {
        this.state = state;
        currentPositionMs = 0;
        invalidate();
    }

    public State getState() {
        return state;
    }

    /**
     * Repaints on every call. When drawn, values above the maximum recording length are capped, so
     * the ring stays full instead of wrapping.
     */
    public void setCurrentPositionMs(int currentPositionMs) {
        this.currentPositionMs = currentPositionMs;
        invalidate();
    }

    public void setOnPhotoButtonClickedListener(OnPhotoButtonClickedListener listener) {
        this.onPhotoButtonClickedListener = listener;
    }

    @Override
    public boolean performClick() {
        // super.performClick runs any standard OnClickListener and the accessibility event first.
        // When a photo-button listener is set, the click counts as handled whatever that result
        // was.
        boolean handled = super.performClick();
        if (onPhotoButtonClickedListener != null) {
            onPhotoButtonClickedListener.onPhotoButtonClicked(this);
            return true;
        }
        return handled;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The circle fits the smaller side and is centred, so a non-square view still shows a
        // round button.
        float radius = Math.min(getWidth(), getHeight()) / 2f;
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        // The style is set again on each draw because drawRecordedShare leaves the shared paint in
        // STROKE.
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(isEnabled() ? colorOf(state) : Color.LTGRAY);
        canvas.drawCircle(cx, cy, radius, paint);

        // The inner mark: a square lens for the camera states, a dot for record, a stop square
        // with the progress ring while recording.
        paint.setColor(Color.WHITE);
        float inner = radius * 0.35f;
        if (state == State.RECORD) {
            canvas.drawCircle(cx, cy, inner, paint);
        } else {
            canvas.drawRect(cx - inner, cy - inner, cx + inner, cy + inner, paint);
        }
        // The ring is drawn last so it lies over the circle and the square. The arcRect field is
        // reused, so drawing creates no new rectangle.
        if (state == State.RECORDING) {
            RecordButton.drawRecordedShare(canvas, paint, arcRect, cx, cy, radius, currentPositionMs);
        }
    }

    /**
     * NORMAL and any other unmatched state fall to dark grey. RECORD and RECORDING use the same
     * green and red that RecordButton uses.
     */
    private static int colorOf(State state) {
        switch (state) {
            case SELECTING_PHOTO_SOURCE:
                return Color.rgb(255, 152, 0);
            case TAKE_PHOTO:
                return Color.rgb(33, 150, 243);
            case RECORD:
                return Color.rgb(0, 146, 117);
            case RECORDING:
                return Color.rgb(229, 57, 53);
            default:
                return Color.DKGRAY;
        }
    }
}
