/*
 * Renders a text message from another member, adding the sender's avatar and name to the text
 * bubble built by TextBubbleCell. Here updateMessageViewPosition only fills in the sender details
 * and, unlike the sticker and audio variants, does not call the superclass update first.
 * initLayout must run before binding, as it is where the avatar and name views are found.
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

public class MemberTextBubbleCell extends TextBubbleCell {
    private final MessageActivity messageActivity;
    private ImageView avatarImageView;
    private TextView nameTextView;

    public MemberTextBubbleCell(View itemView, MessageRecyclerAdapter messageRecyclerAdapter, Message message) {
        super(itemView, messageRecyclerAdapter, message);

        messageActivity = messageRecyclerAdapter.getMessageActivity();
    }

    @Override
    int getStubLayout() {
        return R.id.member_text_stub;
    }

    @Override
    void initLayout() {
        super.initLayout();

        avatarImageView = stub.findViewById(R.id.avatar_image_view);
        nameTextView = stub.findViewById(R.id.name_text_view);
    }

    @Override
    public void updateMessageViewPosition(int messageViewPosition) {
        // The result of generateSmallPhoto picks the source: an empty result loads the default
        // photo, otherwise the default photo is only the placeholder.
        String avatarURL = FileUtils.generateSmallPhoto(message.getSenderUser().getAvatarURL());
        if (TextUtils.isEmpty(avatarURL)) {
            Picasso.with(messageActivity).load(R.drawable.default_photo).fit().into(avatarImageView);
        } else {
            Picasso.with(messageActivity).load(avatarURL).fit().placeholder(R.drawable.default_photo).into(avatarImageView);
        }
        nameTextView.setText(message.getSenderUser().getName());
    }
}
