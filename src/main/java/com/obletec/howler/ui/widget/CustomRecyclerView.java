package com.obletec.howler.ui.widget;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

import com.obletec.howler.ui.adapter.MessageRecyclerAdapter;

/**
 * Horizontal message timeline. Its rows are the messages framed by one placeholder row at each
 * end.
 */
public class CustomRecyclerView extends RecyclerView {

    public CustomRecyclerView(Context context) {
        super(context);
    }

    public CustomRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * The message index of the left-most fully visible row (else the left-most visible one), kept
     * within -1 (no message) and the last message index. The leading placeholder has no width, so
     * it counts as the first message that follows it.
     */
    public int getMessagePosition() {
        LinearLayoutManager layoutManager = (LinearLayoutManager) getLayoutManager();
        if (layoutManager == null || getAdapter() == null) {
            return -1;
        }
        int viewPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (viewPosition == NO_POSITION) {
            viewPosition = layoutManager.findFirstVisibleItemPosition();
        }
        if (viewPosition == 0) {
            viewPosition = MessageRecyclerAdapter.LEFT_PLACEHOLDER_ITEM_COUNT;
        }
        int messageCount = getAdapter().getItemCount() - MessageRecyclerAdapter.LEFT_PLACEHOLDER_ITEM_COUNT
                - MessageRecyclerAdapter.RIGHT_PLACEHOLDER_ITEM_COUNT;
        return Math.max(-1, Math.min(viewPosition - MessageRecyclerAdapter.LEFT_PLACEHOLDER_ITEM_COUNT, messageCount - 1));
    }
}
