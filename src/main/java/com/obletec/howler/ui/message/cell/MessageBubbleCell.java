package com.obletec.howler.ui.message.cell;

import android.view.View;
import android.view.ViewStub;
import android.widget.TextView;

import com.obletec.howler.R;
import com.obletec.howler.message.Message;
import com.obletec.howler.ui.adapter.MessageRecyclerAdapter;

/**
 * Bubble of one message row. The row layout holds a ViewStub per bubble kind; the cell inflates
 * the one named by getStubLayout, and that stub's layout must contain message_layout and
 * message_time_text_view.
 */
public abstract class MessageBubbleCell {
    final MessageRecyclerAdapter messageRecyclerAdapter;
    private final View itemView;
    Message message;
    View stub;
    public View messageLayout;
    public TextView messageTimeTextView;

    MessageBubbleCell(View itemView, MessageRecyclerAdapter messageRecyclerAdapter, Message message) {
        this.itemView = itemView;
        this.messageRecyclerAdapter = messageRecyclerAdapter;
        this.message = message;
        initLayout();
    }

    /**
     * @return the id of the row's ViewStub to inflate
     */
    abstract int getStubLayout();

    void initLayout() {
        stub = ((ViewStub) itemView.findViewById(getStubLayout())).inflate();
        messageLayout = stub.findViewById(R.id.message_layout);
        messageTimeTextView = stub.findViewById(R.id.message_time_text_view);
    }

    public void setMessage(Message message) {
        this.message = message;
    }

    /**
     * Called on every bind with the row's view position, the message index plus one.
     */
    public void updateMessageViewPosition(int viewPosition) {
    }

    /**
     * Installs the bubble's click listeners; called on every bind.
     */
    public abstract void onClick();
}
