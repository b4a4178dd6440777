package com.obletec.howler.ui.message.cell;

import android.view.View;

import com.obletec.howler.R;
import com.obletec.howler.message.Message;
import com.obletec.howler.ui.adapter.MessageRecyclerAdapter;

/**
 * Audio or photo bubble for an own message: always full width, all corners rounded, no avatar
 * and no grouping margins.
 */
public class MyAudioBubbleCell extends AudioBubbleCell {

    public MyAudioBubbleCell(View itemView, MessageRecyclerAdapter messageRecyclerAdapter, Message message) {
        super(itemView, messageRecyclerAdapter, message);
    }

    @Override
    int getStubLayout() {
        return R.id.my_message_stub;
    }

    @Override
    void initLayout() {
        super.initLayout();

        audioLayout.getLayoutParams().width = audioLayout.getResources().getDimensionPixelSize(R.dimen.message_width);
        photoImageView.setCornerRadiiDP(15, 15, 15, 15);
        backgroundImageView.setBackgroundResource(R.drawable.message_single);
    }
}
