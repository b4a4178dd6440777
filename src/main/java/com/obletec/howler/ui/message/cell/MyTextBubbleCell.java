/*
 * Picks the row stub that an own text message inflates; the rest comes from the text bubble base.
 */
package com.obletec.howler.ui.message.cell;

import android.view.View;

import com.obletec.howler.R;
import com.obletec.howler.message.Message;
import com.obletec.howler.ui.adapter.MessageRecyclerAdapter;

/**
 * Text bubble for an own message, without avatar or name.
 */
public class MyTextBubbleCell extends TextBubbleCell {

    public MyTextBubbleCell(View itemView, MessageRecyclerAdapter messageRecyclerAdapter, Message message) {
        super(itemView, messageRecyclerAdapter, message);
    }

    @Override
    int getStubLayout() {
        // The id of the row layout's ViewStub for own texts.
        return R.id.my_text_stub;
    }
}
