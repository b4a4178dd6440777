package com.obletec.howler.ui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

import com.obletec.howler.ui.adapter.MessageRecyclerAdapter;
import com.obletec.howler.util.ScreenUtils;

/**
 * Transparent layer over the message list that draws the bubble tips of the visible messages:
 * pointing up to the sender's name at baseY for the first bubble of another member's run, and
 * pointing down at baseYForMy for own messages. It never takes touches.
 */
public class TipMaskView extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();
    private final int tipSize;
    private CustomRecyclerView recyclerView;
    private MessageRecyclerAdapter adapter;
    /**
     * In the coordinates of this view's parent, like the name view it is measured from.
     */
    private float baseY;
    /**
     * Measured from the top of the list.
     */
    private float baseYForMy;

    public TipMaskView(Context context) {
        this(context, null);
    }

    public TipMaskView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TipMaskView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        tipSize = ScreenUtils.dp2px(context, 8);
        paint.setColor(Color.rgb(215, 239, 234));
    }

    public void setRecyclerView(CustomRecyclerView recyclerView) {
        this.recyclerView = recyclerView;
    }

    public void setRecycleAdapter(MessageRecyclerAdapter adapter) {
        this.adapter = adapter;
    }

    public void setBaseY(float baseY) {
        this.baseY = baseY;
    }

    public void setBaseYForMy(float baseYForMy) {
        this.baseYForMy = baseYForMy;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (recyclerView == null || adapter == null) {
            return;
        }
        int messageCount = adapter.getMessages().size();
        float otherY = baseY - getY();
        float myY = baseYForMy + recyclerView.getY() - getY();
        path.reset();
        for (int i = 0; i < recyclerView.getChildCount(); i++) {
            View child = recyclerView.getChildAt(i);
            int messagePosition = recyclerView.getChildAdapterPosition(child) - MessageRecyclerAdapter.LEFT_PLACEHOLDER_ITEM_COUNT;
            if (messagePosition < 0 || messagePosition >= messageCount) {
                continue;
            }
            float x = recyclerView.getX() - getX() + child.getX() + child.getWidth() / 2f;
            MessageRecyclerAdapter.LayoutType layoutType = adapter.fetchLayoutType(messagePosition);
            if (layoutType == MessageRecyclerAdapter.LayoutType.MY) {
                path.moveTo(x - tipSize, myY);
                path.lineTo(x, myY + tipSize);
                path.lineTo(x + tipSize, myY);
                path.close();
            } else if (layoutType == MessageRecyclerAdapter.LayoutType.SINGLE
                    || layoutType == MessageRecyclerAdapter.LayoutType.LEFT) {
                path.moveTo(x - tipSize, otherY);
                path.lineTo(x, otherY - tipSize);
                path.lineTo(x + tipSize, otherY);
                path.close();
            }
        }
        canvas.drawPath(path, paint);
    }
}
