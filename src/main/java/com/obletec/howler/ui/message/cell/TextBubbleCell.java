/*
 * Base for text message cells: initLayout finds the bubble container, the text view and the
 * background image in the stub, and onClick sends taps on them to the activity's current state.
 * The three views are public fields that stay null until initLayout runs.
 */
package com.obletec.howler.ui.message.cell;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.obletec.howler.R;
import com.obletec.howler.message.Message;
import com.obletec.howler.ui.adapter.MessageRecyclerAdapter;
import com.joooonho.SelectableRoundedImageView;

public abstract class TextBubbleCell extends MessageBubbleCell {
    public ViewGroup textLayout;
    public TextView messageTextView;
    public SelectableRoundedImageView backgroundImageView;

    TextBubbleCell(View itemView, MessageRecyclerAdapter messageRecyclerAdapter, Message message) {
        super(itemView, messageRecyclerAdapter, message);
    }

    @Override
    void initLayout() {
        super.initLayout();

        textLayout = stub.findViewById(R.id.text_layout);
        messageTextView = stub.findViewById(R.id.message_text_view);
        backgroundImageView = stub.findViewById(R.id.message_background_image);
    }

    @Override
    public void onClick() {
        textLayout.setOnClickListener(view -> {
            messageRecyclerAdapter.getMessageActivity().getCurrentState().onMessageClick(message);

        });
        // The text view gets the same handler as its container, so a tap on the text and a tap
        // elsewhere in the bubble both report the message; initLayout must have set both views
        // first.
        messageTextView.setOnClickListener(view -> {
            messageRecyclerAdapter.getMessageActivity().getCurrentState().onMessageClick(message);
        });
    }
}
