package com.obletec.howler.ui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.obletec.howler.util.ScreenUtils;

/**
 * A white speech bubble: a rounded box with a small triangle on its top or bottom edge. The tip
 * sits at the horizontal centre plus the tip offset; the padding on the tip side keeps the
 * children off the triangle.
 */
public class BubbleFrameLayout extends FrameLayout {

    public enum TipPosition {
        Top, Bottom
    }

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();
    private final RectF box = new RectF();
    private final int tipHeight;
    private final int cornerRadius;
    private TipPosition tipPosition = TipPosition.Bottom;
    private float tipOffset;

    public BubbleFrameLayout(Context context) {
        this(context, null);
    }

    public BubbleFrameLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BubbleFrameLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setWillNotDraw(false);
        paint.setColor(Color.WHITE);
        tipHeight = ScreenUtils.dp2px(context, 10);
        cornerRadius = ScreenUtils.dp2px(context, 8);
        updatePadding();
    }

    public void setTipPosition(TipPosition tipPosition) {
        this.tipPosition = tipPosition;
        updatePadding();
        invalidate();
    }

    /**
     * Horizontal distance in pixels from the bubble's centre to the tip; negative is to the left.
     */
    public void setTipOffset(float tipOffset) {
        this.tipOffset = tipOffset;
        invalidate();
    }

    private void updatePadding() {
        setPadding(getPaddingLeft(), tipPosition == TipPosition.Top ? tipHeight : 0,
                getPaddingRight(), tipPosition == TipPosition.Bottom ? tipHeight : 0);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int width = getWidth();
        int height = getHeight();
        boolean top = tipPosition == TipPosition.Top;
        box.set(0, top ? tipHeight : 0, width, top ? height : height - tipHeight);
        canvas.drawRoundRect(box, cornerRadius, cornerRadius, paint);

        // The tip stays clear of the rounded corners.
        float minX = cornerRadius + tipHeight;
        float tipX = Math.max(minX, Math.min(width - minX, width / 2f + tipOffset));
        path.reset();
        if (top) {
            path.moveTo(tipX - tipHeight, tipHeight);
            path.lineTo(tipX, 0);
            path.lineTo(tipX + tipHeight, tipHeight);
        } else {
            path.moveTo(tipX - tipHeight, height - tipHeight);
            path.lineTo(tipX, height);
            path.lineTo(tipX + tipHeight, height - tipHeight);
        }
        path.close();
        canvas.drawPath(path, paint);
        super.onDraw(canvas);
    }
}
