package com.obletec.howler.ui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.obletec.howler.R;
import com.obletec.howler.util.ScreenUtils;
import com.obletec.howler.util.ViewUtils;

/**
 * The layer a lesson puts over a screen: a dimmed background with a clear hole at the highlight
 * rect, and a speech bubble (icon, title, divider, description, confirm button) placed at the
 * lesson position. The bubble position is relative to this layer; the highlight rect is in window
 * coordinates, as the lessons measure it from the top of the screen.
 */
public class LessonOverlay extends FrameLayout {
    private static final int DEFAULT_BACKGROUND_COLOR = 0x99000000;

    private final BubbleFrameLayout bubbleLayout;
    private final View contentLayout;
    private final FrameLayout iconContainerLayout;
    private final ImageView iconImageView;
    private final TextView titleTextView;
    private final View dividerView;
    private final TextView descTextView;
    private final Button confirmButton;

    private final Paint backgroundPaint = new Paint();
    private final int[] locationInWindow = new int[2];
    private Rect highlightRect;
    private boolean backgroundClickable = true;
    private boolean highLightRectClickable;

    public LessonOverlay(Context context) {
        super(context);
        setWillNotDraw(false);
        // Above the screen's raised views (e.g. a 6dp FAB); a lesson lifts the one view it points
        // at to 12dp to keep it over the layer.
        ViewUtils.setElevation(this, ScreenUtils.dp2px(context, 8));
        backgroundPaint.setColor(DEFAULT_BACKGROUND_COLOR);

        bubbleLayout = (BubbleFrameLayout) LayoutInflater.from(context)
                .inflate(R.layout.lesson_overlay_bubble, this, false);
        addView(bubbleLayout, new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.LEFT));
        contentLayout = bubbleLayout.findViewById(R.id.lesson_content_layout);
        iconContainerLayout = bubbleLayout.findViewById(R.id.lesson_icon_container);
        iconImageView = bubbleLayout.findViewById(R.id.lesson_icon_image_view);
        titleTextView = bubbleLayout.findViewById(R.id.lesson_title_text_view);
        dividerView = bubbleLayout.findViewById(R.id.lesson_divider_view);
        descTextView = bubbleLayout.findViewById(R.id.lesson_desc_text_view);
        confirmButton = bubbleLayout.findViewById(R.id.lesson_confirm_button);
    }

    /**
     * Places the bubble's top-left corner, with margins so a wrap_content layer measures it.
     */
    public LessonOverlay setLessonPosition(Point position) {
        LayoutParams params = (LayoutParams) bubbleLayout.getLayoutParams();
        params.leftMargin = position.x;
        params.topMargin = position.y;
        bubbleLayout.setLayoutParams(params);
        return this;
    }

    public LessonOverlay setLessonWidth(int width) {
        LayoutParams params = (LayoutParams) bubbleLayout.getLayoutParams();
        params.width = width;
        bubbleLayout.setLayoutParams(params);
        return this;
    }

    /**
     * Null removes the hole.
     */
    public LessonOverlay setHighlightRect(Rect rect) {
        highlightRect = rect == null ? null : new Rect(rect);
        invalidate();
        return this;
    }

    public LessonOverlay setIcon(int drawableRes) {
        iconImageView.setImageResource(drawableRes);
        return this;
    }

    public LessonOverlay setIconVisibility(int visibility) {
        iconContainerLayout.setVisibility(visibility);
        return this;
    }

    public LessonOverlay setTitle(String title) {
        titleTextView.setText(title);
        return this;
    }

    public LessonOverlay setTitleVisibility(int visibility) {
        titleTextView.setVisibility(visibility);
        return this;
    }

    public LessonOverlay setDesc(String desc) {
        descTextView.setText(desc);
        return this;
    }

    public LessonOverlay setDividerVisibility(int visibility) {
        dividerView.setVisibility(visibility);
        return this;
    }

    public LessonOverlay setConfirmButtonText(String text) {
        confirmButton.setText(text);
        return this;
    }

    public LessonOverlay setConfirmButtonVisibility(int visibility) {
        confirmButton.setVisibility(visibility);
        return this;
    }

    public LessonOverlay setConfirmButtonOnClick(View.OnClickListener listener) {
        confirmButton.setOnClickListener(listener);
        return this;
    }

    public LessonOverlay setLessonContentLayoutOnClick(View.OnClickListener listener) {
        contentLayout.setOnClickListener(listener);
        return this;
    }

    public LessonOverlay setLessonTipPosition(BubbleFrameLayout.TipPosition tipPosition) {
        bubbleLayout.setTipPosition(tipPosition);
        return this;
    }

    /**
     * Horizontal distance in pixels from the bubble's centre to its tip.
     */
    public LessonOverlay setLessonTipOffset(float offset) {
        bubbleLayout.setTipOffset(offset);
        return this;
    }

    /**
     * When true, touches outside the bubble (and outside a clickable highlight) stop here instead
     * of reaching the screen below.
     */
    public LessonOverlay setBackgroundClickable(boolean clickable) {
        backgroundClickable = clickable;
        return this;
    }

    /**
     * When true, touches inside the highlight rect reach the view shown through the hole.
     */
    public LessonOverlay setHighLightRectClickable(boolean clickable) {
        highLightRectClickable = clickable;
        return this;
    }

    /**
     * 0 draws no dimming at all.
     */
    public LessonOverlay setLayoutBackgroundColor(int color) {
        backgroundPaint.setColor(color);
        invalidate();
        return this;
    }

    public void showLessonLayoutWithAnimation() {
        bubbleLayout.setAlpha(0f);
        bubbleLayout.setScaleX(0.9f);
        bubbleLayout.setScaleY(0.9f);
        bubbleLayout.animate().alpha(1f).scaleX(1f).scaleY(1f).setDuration(300).start();
    }

    public View getLessonBubbleLayout() {
        return bubbleLayout;
    }

    public FrameLayout getIconImageContainerLayout() {
        return iconContainerLayout;
    }

    /**
     * The highlight rect moved into this layer's own coordinates, or null.
     */
    private Rect getLocalHighlightRect() {
        if (highlightRect == null) {
            return null;
        }
        getLocationInWindow(locationInWindow);
        Rect rect = new Rect(highlightRect);
        rect.offset(-locationInWindow[0], -locationInWindow[1]);
        return rect;
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        if (backgroundPaint.getColor() != 0) {
            int width = getWidth();
            int height = getHeight();
            Rect hole = getLocalHighlightRect();
            if (hole == null) {
                canvas.drawRect(0, 0, width, height, backgroundPaint);
            } else {
                // Four bands around the hole.
                canvas.drawRect(0, 0, width, hole.top, backgroundPaint);
                canvas.drawRect(0, hole.bottom, width, height, backgroundPaint);
                canvas.drawRect(0, hole.top, hole.left, hole.bottom, backgroundPaint);
                canvas.drawRect(hole.right, hole.top, width, hole.bottom, backgroundPaint);
            }
        }
        super.dispatchDraw(canvas);
    }

    /**
     * Reached only for touches the bubble did not take.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        Rect hole = getLocalHighlightRect();
        if (highLightRectClickable && hole != null
                && hole.contains((int) event.getX(), (int) event.getY())) {
            return false;
        }
        return backgroundClickable;
    }
}
