/*
 * Renders an audio message from another member. The adapter binds it through
 * updateMessageViewPosition, which runs AudioBubbleCell's update first, then applies the layout
 * type for the message index, then loads the sender's avatar and name, and finally shows or hides
 * them through showAvatar. initLayout must have run before binding, since the avatar and name
 * views are only found there.
 */
package com.obletec.howler.ui.message.cell;

import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obletec.howler.R;
import com.obletec.howler.message.Message;
import com.obletec.howler.message.StickerMessage;
import com.obletec.howler.message.TextMessage;
import com.obletec.howler.ui.adapter.MessageRecyclerAdapter;
import com.obletec.howler.ui.message.MessageActivity;
import com.obletec.howler.util.FileUtils;
import com.squareup.picasso.Picasso;

import java.util.List;

public class MemberAudioBubbleCell extends AudioBubbleCell {
    private final MessageActivity messageActivity;
    private ImageView avatarImageView;
    private TextView nameTextView;

    public MemberAudioBubbleCell(View itemView, MessageRecyclerAdapter messageRecyclerAdapter, Message message) {
        super(itemView, messageRecyclerAdapter, message);

        messageActivity = messageRecyclerAdapter.getMessageActivity();
    }

    @Override
    int getStubLayout() {
        return R.id.member_message_stub;
    }

    @Override
    void initLayout() {
        super.initLayout();

        avatarImageView = stub.findViewById(R.id.avatar_image_view);
        nameTextView = stub.findViewById(R.id.name_text_view);
    }

    public void setLayoutType(MessageRecyclerAdapter.LayoutType layoutType) {
        // Width is reset to the normal message width on every call, so a recycled cell that was
        // once SINGLE does not keep the narrower width; only SINGLE replaces it.
        ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) audioLayout.getLayoutParams();
        audioLayout.getLayoutParams().width = (messageActivity.getResources().getDimensionPixelSize(R.dimen.message_width));
        final MessageRecyclerAdapter.Margin margin = messageRecyclerAdapter.marginForLayoutType(layoutType);
        if (layoutType == MessageRecyclerAdapter.LayoutType.SINGLE) {
            photoImageView.setCornerRadiiDP(15, 15, 15, 15);
            backgroundImageView.setBackgroundResource(R.drawable.message_single);
            audioLayout.getLayoutParams().width = (messageActivity.getResources().getDimensionPixelSize(R.dimen.small_message_width));
        } else if (layoutType == MessageRecyclerAdapter.LayoutType.LEFT) {
            photoImageView.setCornerRadiiDP(15, 0, 15, 0);
            backgroundImageView.setBackgroundResource(R.drawable.message_left);
        } else if (layoutType == MessageRecyclerAdapter.LayoutType.RIGHT) {
            photoImageView.setCornerRadiiDP(0, 15, 0, 15);
            backgroundImageView.setBackgroundResource(R.drawable.message_right);
        } else if (layoutType == MessageRecyclerAdapter.LayoutType.CENTER) {
            photoImageView.setCornerRadiiDP(0, 0, 0, 0);
            backgroundImageView.setBackgroundResource(R.drawable.message_center);
            ((RelativeLayout) audioLayout).setGravity(Gravity.NO_GRAVITY);
        }
        // layoutParams is the same object that the width was written to, so the margins land on
        // the audio layout together with that width.
        layoutParams.setMargins(margin.left, margin.top, margin.right, margin.bottom);
    }

    @Override
    public void updateMessageViewPosition(int messageViewPosition) {
        super.updateMessageViewPosition(messageViewPosition);
        // View positions are one ahead of list indexes, so view position 3 reads message 2 for its
        // layout type.
        final int messagePosition = messageViewPosition - 1;
        setLayoutType(messageRecyclerAdapter.fetchLayoutType(messagePosition));

        String avatarURL = FileUtils.generateSmallPhoto(message.getSenderUser().getAvatarURL());
        // An empty small-photo URL loads the default photo directly; otherwise the default photo
        // is only a placeholder while the avatar loads.
        if (TextUtils.isEmpty(avatarURL)) {
            Picasso.with(messageActivity).load(R.drawable.default_photo).fit().into(avatarImageView);
        } else {
            Picasso.with(messageActivity).load(avatarURL).fit().placeholder(R.drawable.default_photo).into(avatarImageView);
        }
        nameTextView.setText(message.getSenderUser().getName());

        if (showAvatar(messageViewPosition)) {
            avatarImageView.setVisibility(View.VISIBLE);
            nameTextView.setVisibility(View.VISIBLE);
        } else {
            // INVISIBLE rather than GONE keeps the space, so bubbles in a run stay aligned with
            // the one showing the avatar.
            avatarImageView.setVisibility(View.INVISIBLE);
            nameTextView.setVisibility(View.INVISIBLE);
        }
    }

    private boolean showAvatar(int viewPosition) {
        List<Message> messages = messageRecyclerAdapter.getMessages();
        final int prevPosition = messageRecyclerAdapter.getPrevPosition();
        // A lone message, or no recorded previous position, shows the avatar.
        if (messages.size() == 1) {
            return true;
        }
        final int messagePosition = viewPosition - 1;
        if (prevPosition == -1) {
            return true;
        }
        // The neighbour depends on prevPosition: with prevPosition 2 and messagePosition 5 it is
        // 4, and with prevPosition 7 it is 6.
        final int nextMessagePosition = prevPosition < messagePosition ? messagePosition - 1 : messagePosition + 1;

        if (nextMessagePosition < 0) {
            return false;
        }

        // A neighbour past the end falls back to the message before: with six messages,
        // messagePosition 5 and prevPosition 7, index 6 is out of range, so message 4 is used.
        final Message nextMessage = messages.get(nextMessagePosition < messages.size() ? nextMessagePosition : messagePosition - 1);
        final Message message = messages.get(messagePosition);

        // The avatar shows when either message is a sticker or text, or when the senders differ;
        // two adjacent audio messages from the same sender hide it.
        return (message instanceof StickerMessage || message instanceof TextMessage ||
                nextMessage instanceof StickerMessage || nextMessage instanceof TextMessage ||
                !nextMessage.getSenderUserId().equals(message.getSenderUserId()));
    }
}
