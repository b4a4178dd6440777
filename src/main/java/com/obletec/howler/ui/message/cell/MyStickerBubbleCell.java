/*
 * Picks the row stub that an own sticker message inflates; everything else comes from the sticker
 * bubble base.
 */
package com.obletec.howler.ui.message.cell;

import android.view.View;

import com.obletec.howler.R;
import com.obletec.howler.message.Message;
import com.obletec.howler.ui.adapter.MessageRecyclerAdapter;

/**
 * Sticker bubble for an own message, without avatar or name.
 */
public class MyStickerBubbleCell extends StickerBubbleCell {

    public MyStickerBubbleCell(View itemView, MessageRecyclerAdapter messageRecyclerAdapter, Message message) {
        super(itemView, messageRecyclerAdapter, message);
    }

    @Override
    int getStubLayout() {
        // The id of the row layout's ViewStub for own stickers.
        return R.id.my_sticker_stub;
    }
}
