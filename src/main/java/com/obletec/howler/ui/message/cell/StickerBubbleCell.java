/*
 * Base for sticker message cells: initLayout finds the sticker container and image in the stub,
 * and onClick routes taps on the container to the activity's current state.
 * updateMessageViewPosition does nothing here, so binding is left to subclasses such as the member
 * variant.
 */
package com.obletec.howler.ui.message.cell;

import android.view.View;
import android.widget.ImageView;

import com.obletec.howler.R;
import com.obletec.howler.message.Message;
import com.obletec.howler.ui.adapter.MessageRecyclerAdapter;

public abstract class StickerBubbleCell extends MessageBubbleCell {
    public ImageView stickerImageView;
    private View stickerLayout;

    StickerBubbleCell(View itemView, MessageRecyclerAdapter messageRecyclerAdapter, Message message) {
        super(itemView, messageRecyclerAdapter, message);
    }

    @Override
    void initLayout() {
        super.initLayout();

        stickerLayout = stub.findViewById(R.id.sticker_layout);
        stickerImageView = stub.findViewById(R.id.sticker_image_view);
    }

    @Override
    public void updateMessageViewPosition(int messageViewPosition) {

    }

    @Override
    public void onClick() {
        // initLayout must have run first, because stickerLayout is null until then.
        stickerLayout.setOnClickListener(view -> {
            messageRecyclerAdapter.getMessageActivity().getCurrentState().onMessageClick(message);

        });
    }
}
