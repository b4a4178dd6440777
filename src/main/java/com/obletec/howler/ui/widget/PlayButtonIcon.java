/*
 * Draws a white play triangle and a pair of pause bars on top of each other in a centred square.
 * The triangle's alpha is 1 − pauseFraction and the bars' alpha is pauseFraction, so at 0.5 both
 * show at half strength (each rounds to 128). doAnimate moves pauseFraction with a 200 ms
 * ValueAnimator, and every animation update repaints the view.
 */
package com.obletec.howler.ui.widget;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

/**
 * Play or pause glyph that cross-fades between the two shapes. It starts as the play glyph.
 */
public class PlayButtonIcon extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path trianglePath = new Path();
    /**
     * 0 shows the play triangle, 1 the pause bars.
     */
    private float pauseFraction;
    private ValueAnimator animator;

    public PlayButtonIcon(Context context) {
        this(context, null);
    }

    public PlayButtonIcon(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PlayButtonIcon(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        paint.setColor(Color.WHITE);
    }

    /**
     * @param toPlayIcon true shows the play glyph (not playing), false the pause glyph
     */
    public void doAnimate(boolean toPlayIcon) {
        // Cancelling the running animation and starting from the current pauseFraction lets a
        // reversed call turn back mid-fade without a jump. For example, at 0.6 a call with true
        // animates from 0.6 to 0 over the full 200 ms.
        if (animator != null) {
            animator.cancel();
        }
        animator = ValueAnimator.ofFloat(pauseFraction, toPlayIcon ? 0f : 1f);
        animator.setDuration(200);
        animator.addUpdateListener(animation -> {
            pauseFraction = (float) animation.getAnimatedValue();
            invalidate();
        });
        animator.start();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Shapes are laid out in the largest centred square. For a 100×60 view, size is 60, left
        // is 20 and top is 0.
        float size = Math.min(getWidth(), getHeight());
        float left = (getWidth() - size) / 2f;
        float top = (getHeight() - size) / 2f;

        paint.setAlpha(Math.round(255 * (1 - pauseFraction)));
        trianglePath.reset();
        // The triangle spans 25%–85% across and 15%–85% down, pointing right.
        trianglePath.moveTo(left + size * 0.25f, top + size * 0.15f);
        trianglePath.lineTo(left + size * 0.85f, top + size * 0.5f);
        trianglePath.lineTo(left + size * 0.25f, top + size * 0.85f);
        trianglePath.close();
        canvas.drawPath(trianglePath, paint);

        paint.setAlpha(Math.round(255 * pauseFraction));
        // Each bar is 22% of the size wide, with a 16% gap between the two bars.
        canvas.drawRect(left + size * 0.2f, top + size * 0.15f, left + size * 0.42f, top + size * 0.85f, paint);
        canvas.drawRect(left + size * 0.58f, top + size * 0.15f, left + size * 0.8f, top + size * 0.85f, paint);
    }
}
