/*
 * Renders a sticker message from another member, adding the sender's avatar and name to the
 * sticker bubble. updateMessageViewPosition runs StickerBubbleCell's update first and then fills
 * in the sender; initLayout must already have found the avatar and name views in the member
 * sticker stub. Unlike the audio variant, it changes neither the layout type nor the visibility of
 * the avatar and name.
 */
package com.obletec.howler.ui.message.cell;

import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.obletec.howler.R;
import com.obletec.howler.message.Message;
import com.obletec.howler.ui.adapter.MessageRecyclerAdapter;
import com.obletec.howler.ui.message.MessageActivity;
import com.obletec.howler.util.FileUtils;
import com.squareup.picasso.Picasso;

public class MemberStickerBubbleCell extends StickerBubbleCell {
    private final MessageActivity messageActivity;
    private ImageView avatarImageView;
    private TextView nameTextView;

    public MemberStickerBubbleCell(View itemView, MessageRecyclerAdapter messageRecyclerAdapter, Message message) {
        super(itemView, messageRecyclerAdapter, message);

        messageActivity = messageRecyclerAdapter.getMessageActivity();
    }

    @Override
    int getStubLayout() {
        return R.id.member_sticker_stub;
    }

    @Override
    void initLayout() {
        super.initLayout();

        avatarImageView = stub.findViewById(R.id.avatar_image_view);
        nameTextView = stub.findViewById(R.id.name_text_view);
    }

    @Override
    public void updateMessageViewPosition(int messageViewPosition) {
        super.updateMessageViewPosition(messageViewPosition);

        String avatarURL = FileUtils.generateSmallPhoto(message.getSenderUser().getAvatarURL());
        // An empty small-photo URL loads the default photo directly; otherwise the default photo
        // serves as a placeholder until the avatar arrives.
        if (TextUtils.isEmpty(avatarURL)) {
            Picasso.with(messageActivity).load(R.drawable.default_photo).fit().into(avatarImageView);
        } else {
            Picasso.with(messageActivity).load(avatarURL).fit().placeholder(R.drawable.default_photo).into(avatarImageView);
        }
        nameTextView.setText(message.getSenderUser().getName());
    }
}
