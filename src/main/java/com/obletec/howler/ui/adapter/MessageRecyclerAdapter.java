/*
 * Adapts a list of chat messages to a RecyclerView, with one empty row before the messages and one
 * after them. getItemViewType packs each message's index, kind and owner into its view type.
 * onCreateViewHolder unpacks the index so the ViewHolder can pick a mine-or-member bubble cell for
 * audio, sticker or text messages. onBindViewHolder passes the message to the holder as a
 * MessageVisitor to fill kind-specific views, sets the time label, then hands the holder to the
 * activity's current state. fetchLayoutType and marginForLayoutType are public helpers, not called
 * in this class, that group consecutive messages from one sender and give the margins for each
 * group position.
 */
package com.obletec.howler.ui.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.obletec.howler.R;
import com.obletec.howler.auth.Session;
import com.obletec.howler.message.AudioMessage;
import com.obletec.howler.message.Message;
import com.obletec.howler.message.MessageVisitor;
import com.obletec.howler.message.PhotoMessage;
import com.obletec.howler.message.StickerMessage;
import com.obletec.howler.message.TextMessage;
import com.obletec.howler.sticker.Sticker;
import com.obletec.howler.ui.message.MessageActivity;
import com.obletec.howler.ui.message.cell.AudioBubbleCell;
import com.obletec.howler.ui.message.cell.MemberAudioBubbleCell;
import com.obletec.howler.ui.message.cell.MemberStickerBubbleCell;
import com.obletec.howler.ui.message.cell.MemberTextBubbleCell;
import com.obletec.howler.ui.message.cell.MessageBubbleCell;
import com.obletec.howler.ui.message.cell.MyAudioBubbleCell;
import com.obletec.howler.ui.message.cell.MyStickerBubbleCell;
import com.obletec.howler.ui.message.cell.MyTextBubbleCell;
import com.obletec.howler.ui.message.cell.StickerBubbleCell;
import com.obletec.howler.ui.message.cell.TextBubbleCell;
import com.obletec.howler.user.Me;
import com.obletec.howler.util.TimeUtils;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

/**
 * Message recycler adapter models message sequence for recycler view.
 *
 * There's two blank items, one for the first row of the list which is
 * an empty place holder, and one for the last row of the list which is
 * a spacer.
 */
public class MessageRecyclerAdapter extends RecyclerView.Adapter<MessageRecyclerAdapter.ViewHolder> {
    /**
     * Rows before the first message; subtracting it turns a view position into a message index, so
     * view position 3 is message 2.
     */
    public static final int LEFT_PLACEHOLDER_ITEM_COUNT = 1;
    /**
     * Rows after the last message; only getItemCount uses it.
     */
    public static final int RIGHT_PLACEHOLDER_ITEM_COUNT = 1;

    private final Me me;
    private final MessageActivity messageActivity;
    /**
     * Not final because setMessages swaps it; the list is kept as given, so the caller's later
     * edits show up here.
     */
    private List<Message> messages;
    /**
     * Index of the message bound most recently, not the lowest visible one; stays -1 until the
     * first bind.
     */
    private int prevPosition = -1;
    /**
     * "a hh:mm" puts the AM/PM marker before a 12-hour time, such as "PM 03:07". One instance is
     * shared by every holder.
     */
    private final SimpleDateFormat formatter = new SimpleDateFormat("a hh:mm");

    public MessageRecyclerAdapter(
            MessageActivity messageActivity,
            Me me,
            List<Message> messages) {
        this.me = me;
        this.messageActivity = messageActivity;
        this.messages = messages;
    }

    /**
     * Because each message index has its own view type, RecyclerView only reuses a holder for the
     * same index, whose bubble cell was built for that message's kind and owner.
     */
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // create a new view
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.message_item, parent, false);
        // The view type from getItemViewType carries the message index, so the holder builds a
        // bubble cell for that message's kind and owner. Placeholders arrive as -1 and get no
        // bubble cell.
        return new ViewHolder(messageActivity, view, messageActivity.getSession(), viewType < 0 ? -1 : viewType / 8);
    }

    /**
     * The view type is the message index times 8 plus its kind and owner, so every message gets its
     * own type and a row is never reused for another kind after the list changes. Both placeholder
     * rows share -1.
     */
    @Override public int getItemViewType(int viewPosition) {
        // Row 0 is the leading placeholder. With 5 messages, rows 1 to 5 map to messages 0 to 4,
        // and row 6 is the trailing spacer.
        int messagePosition = viewPosition - LEFT_PLACEHOLDER_ITEM_COUNT;
        // Both placeholder rows fall outside this range and share type -1.
        if (messagePosition < 0 || messagePosition >= messages.size())
            return -1;
        Message message = messages.get(messagePosition);
        // Audio is 0, sticker is 2, and every other message, text or photo, is 4. The low bit
        // added below marks the user's own message.
        int kind = message instanceof AudioMessage ? 0 : message instanceof StickerMessage ? 2 : 4;
        // For example, the user's own sticker at index 3 gives 3*8+2+1 = 27, and
        // onCreateViewHolder recovers 27/8 = 3. The kind and owner stay below 8, so they never
        // spill into the index.
        return messagePosition * 8 + kind + (message.isMyMessage(me) ? 1 : 0);
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, int viewPosition) {
        int messagePosition = viewPosition - LEFT_PLACEHOLDER_ITEM_COUNT;

        // This check must come first, because placeholder holders have no bubble cell and the next
        // line would fail on them.
        if (messagePosition < 0 || messagePosition >= messages.size())
            return;

        viewHolder.messageBubbleCell.messageLayout.setVisibility(View.VISIBLE);

        // acceptVisitor calls back the matching process method on the holder, which fills that
        // kind's views.
        Message message = messages.get(messagePosition);
        // let viewHolder handle what view should be update
        message.acceptVisitor(viewHolder);
        // Protected so a subclass can change click handling; by default it delegates to the bubble
        // cell.
        handleMessageClick(viewHolder);

        // Runs after the visitor, and the activity state runs last, so the state sees a fully
        // filled holder.
        viewHolder.setMessage(message, viewPosition);
        messageActivity.getCurrentState().updateMessageViewHolder(viewHolder, message);
        // Records the message index, not the view position.
        prevPosition = messagePosition;
    }

    /**
     * Five messages give 7 rows; an empty list still gives the 2 placeholder rows.
     */
    @Override
    public int getItemCount() {
        // one placeholder row before and one after the messages
        return messages.size() + LEFT_PLACEHOLDER_ITEM_COUNT +  RIGHT_PLACEHOLDER_ITEM_COUNT;
    }

    protected void handleMessageClick(ViewHolder viewHolder) {
        viewHolder.messageBubbleCell.onClick();
    }

    /**
     * Helper method to calculate layout type for message.
     * @param messagePosition position of the message in the list
     * @return layout type of the message
     */
    public LayoutType fetchLayoutType(int messagePosition) {
        // Takes a message index, not a view position; an index out of range throws
        // IndexOutOfBoundsException.
        Message currentMessage = messages.get(messagePosition);
        LayoutType type;

        // The user's own messages are never grouped. Stickers get STICKER and everything else gets
        // MY.
        if (currentMessage.isMyMessage(me)) {
            if (currentMessage instanceof StickerMessage)
                type = LayoutType.STICKER;
            else
                type = LayoutType.MY;
        }
        else {
            String currentSenderId = currentMessage.getSenderUserId();
            // A missing neighbour keeps a null message and an empty sender id. Because instanceof
            // on null is false, a missing neighbour never counts as text or sticker.
            Message prevMessage = null, nextMessage = null;
            String prevSenderId = "", nextSenderId = "";
            if (messagePosition - 1 >= 0) {
                prevMessage = messages.get(messagePosition - 1);
                prevSenderId = prevMessage.getSenderUserId();
            }
            // Neighbours come from list order, so the result depends on where the message sits in
            // the list and changes when messages are inserted.
            if (messagePosition + 1 < messages.size()) {
                nextMessage = messages.get(messagePosition + 1);
                nextSenderId = nextMessage.getSenderUserId();
            }
            // non-text message grouped with a neighbouring non-text message of the same sender
            if (!(currentMessage instanceof TextMessage) &&
                    ((prevSenderId.equals(currentSenderId)
                            && !(prevMessage instanceof StickerMessage)
                            && !(prevMessage instanceof TextMessage)) ||
                    (nextSenderId.equals(currentSenderId)
                            && !(nextMessage instanceof StickerMessage)
                            && !(nextMessage instanceof TextMessage)))
                    ) {
                // left
                if ((prevMessage instanceof TextMessage
                        || prevMessage instanceof StickerMessage)
                        || (!prevSenderId.equals(currentSenderId) && currentSenderId.equals(nextSenderId)))
                    type = LayoutType.LEFT;
                // right
                else if ((nextMessage instanceof TextMessage
                        || nextMessage instanceof StickerMessage)
                        || (!nextSenderId.equals(currentSenderId) && currentSenderId.equals(prevSenderId)))
                    type = LayoutType.RIGHT;
                else if (currentMessage instanceof StickerMessage)
                    type = LayoutType.STICKER;
                // center
                else
                    type = LayoutType.CENTER;
            }
            // single
            else
                type = LayoutType.SINGLE;
        }

        // Text from others is always SINGLE. Take three audio messages in a row from one member:
        // the first is LEFT (no previous message, next has the same sender), the middle is CENTER,
        // and the last is RIGHT. A lone audio message between other senders is SINGLE.
        return type;
    }

    /**
     * LEFT gets the dimension as its left margin and RIGHT gets it as its right margin. SINGLE
     * gets half on each side, so 15px gives 7 and 7 after integer division. CENTER, MY and STICKER
     * keep all four margins at zero.
     */
    public Margin marginForLayoutType(LayoutType layoutType) {
        Resources resources = messageActivity.getResources();
        int defaultMarginWidth = resources.getDimensionPixelSize(R.dimen.message_margin);
        // The constructor takes left, top, right, bottom, which is not the field order.
        Margin margin = new Margin(0, 0, 0 ,0);
        if (layoutType == LayoutType.LEFT)
            margin.setLeft(defaultMarginWidth);
        else if (layoutType == LayoutType.RIGHT)
            margin.setRight(defaultMarginWidth);
        else if (layoutType == LayoutType.SINGLE) {
            margin.setLeft(defaultMarginWidth / 2);
            margin.setRight(defaultMarginWidth / 2);
        }

        return margin;
    }

    /**
     * Mutable pixel offsets, reachable through both public fields and accessors.
     */
    public static class Margin {
        public int top, bottom, left, right;

        /**
         * Argument order is left, top, right, bottom, so passing values in top-first order puts
         * them on the wrong sides.
         */
        public Margin(int left, int top, int right, int bottom) {
            this.top = top;
            this.bottom = bottom;
            this.left = left;
            this.right = right;
        }

        public int getTop() {
            return top;
        }

        public void setTop(int top) {
            this.top = top;
        }

        public int getBottom() {
            return bottom;
        }

        public void setBottom(int bottom) {
            this.bottom = bottom;
        }

        public int getLeft() {
            return left;
        }

        public void setLeft(int left) {
            this.left = left;
        }

        public int getRight() {
            return right;
        }

        public void setRight(int right) {
            this.right = right;
        }
    }

    /**
     * Inner class, so it reads the adapter's messages, me and formatter. As the message visitor,
     * each process method casts messageBubbleCell to the cell type its kind expects.
     */
    public class ViewHolder extends RecyclerView.ViewHolder
                            implements MessageVisitor {
        /**
         * Stays null for placeholder rows and for any message that is not audio, sticker or text.
         */
        public MessageBubbleCell messageBubbleCell;
        private final Context context;
        private final Session session;

        /**
         * messagePosition is the index decoded from the view type, or -1 for placeholders. The
         * cell is fixed here because any change in the kind or owner at an index also changes the
         * view type.
         */
        public ViewHolder(Context context, View itemView, Session session, int messagePosition) {
            super(itemView);
            this.context = context;
            this.session = session;

            // Also rejects an index past the end if the list shrank after the view type was
            // computed.
            if (messagePosition >= 0 && messagePosition < messages.size()) {
                Message message = messages.get(messagePosition);
                if (message instanceof AudioMessage) {
                    if (message.isMyMessage(me))
                        messageBubbleCell = new MyAudioBubbleCell(itemView, MessageRecyclerAdapter.this, message);
                    else
                        messageBubbleCell = new MemberAudioBubbleCell(itemView, MessageRecyclerAdapter.this, message);
                }
                else if (message instanceof StickerMessage) {
                    if (message.isMyMessage(me))
                        messageBubbleCell = new MyStickerBubbleCell(itemView, MessageRecyclerAdapter.this, message);
                    else
                        messageBubbleCell = new MemberStickerBubbleCell(itemView, MessageRecyclerAdapter.this, message);
                }
                else if (message instanceof TextMessage) {
                    if (message.isMyMessage(me))
                        messageBubbleCell = new MyTextBubbleCell(itemView, MessageRecyclerAdapter.this, message);
                    else
                        messageBubbleCell = new MemberTextBubbleCell(itemView, MessageRecyclerAdapter.this, message);
                }
            }
        }

        void setMessage(Message message, int viewPosition) {
            messageBubbleCell.setMessage(message);
            messageBubbleCell.updateMessageViewPosition(viewPosition);
            // An unsent message shows the "sending" string. A sent one shows its creation time,
            // read as epoch milliseconds.
            String timeText = message.isSent()? timestampToTimeFormat(message.getCreatedTime()) : context.getString(R.string.sending_message);
            messageBubbleCell.messageTimeTextView.setText(timeText);
        }

        private String timestampToTimeFormat(long createdTime) {
            return formatter.format(new Date(createdTime));
        }

        @Override
        public Object processTextMessage(TextMessage textMessage) {
            // Binding a text message marks it read as a side effect, so a message is marked once
            // it is bound for display.
            if (!textMessage.isRead())
                messageActivity.getMessageManager().markMessageRead(textMessage);
            TextBubbleCell textBubbleCell = (TextBubbleCell) messageBubbleCell;
            textBubbleCell.messageTextView.setText(textMessage.getText());
            return null;
        }

        @Override
        public Object processAudioMessage(AudioMessage message) {
            // We can safely cast messageBubbleCell to AudioBubbleCell because,
            // who will use this method must be audio bubble cell (either mine or others).
            AudioBubbleCell audioBubbleCell = (AudioBubbleCell) this.messageBubbleCell;
            // The duration is in milliseconds and is truncated to whole seconds, so 65,900 becomes
            // 65.
            String durationTimeFormat = TimeUtils.secondsToDurationTimeFormat(
                    (int) (message.getDuration() / 1000));
            audioBubbleCell.durationTextView.setText(durationTimeFormat);
            // Each bind resets the play icon and hides the photo view, which photo binding makes
            // visible. INVISIBLE keeps the layout space.
            audioBubbleCell.audioControlImageView.setImageResource(android.R.drawable.ic_media_play);
            audioBubbleCell.audioControlImageView.setVisibility(View.VISIBLE);
            audioBubbleCell.photoImageView.setVisibility(View.INVISIBLE);

            audioBubbleCell.backgroundImageView.setVisibility(View.VISIBLE);
            audioBubbleCell.backgroundImageView.setImageResource(R.drawable.wave);

            return null;
        }

        @Override
        public Object processPhotoMessage(PhotoMessage message) {
            // We can safely cast messageBubbleCell to AudioBubbleCell because,
            // who will use this method must be photo bubble cell (either mine or others).
            AudioBubbleCell audioBubbleCell = (AudioBubbleCell)this.messageBubbleCell;

            // hide irrelevant views
            audioBubbleCell.durationTextView.setVisibility(View.INVISIBLE);
            audioBubbleCell.audioControlImageView.setVisibility(View.INVISIBLE);

            // Cancels any earlier load into this image view, so a slow earlier request cannot
            // finish later and overwrite the new image.
            Picasso.with(itemView.getContext()).cancelRequest(audioBubbleCell.photoImageView);
            String photoFilePath = message.getLocalPhotoPath();
            // A local file is preferred and is resized and centre-cropped to the message
            // dimensions. Otherwise the remote thumbnail loads with no resize.
            if (photoFilePath != null) {
                Picasso.with(itemView.getContext())
                        .load(new File(photoFilePath))
                        .resizeDimen(R.dimen.small_message_width, R.dimen.message_height)
                        .centerCrop()
                        .into(audioBubbleCell.photoImageView);

            }
            else {
                // The session's access token is appended as a query parameter to the thumbnail
                // URL.
                String downloadUrl = message.getThumbnailUrl() + "?access_token=" +
                        session.getAccessToken();

                Picasso.with(itemView.getContext())
                        .load(downloadUrl)
                        .into(audioBubbleCell.photoImageView);

            }
            audioBubbleCell.photoImageView.setVisibility(View.VISIBLE);

            // The duration row is only made visible when the photo carries audio.
            if (message.hasAudio()) {
                audioBubbleCell.photoMessageDurationLinearLayout.setVisibility(View.VISIBLE);
                String durationTimeFormat = TimeUtils.secondsToDurationTimeFormat(
                        (int) (message.getDuration() / 1000));
                audioBubbleCell.photoDurationTextView.setText(durationTimeFormat);
            }
            audioBubbleCell.backgroundImageView.setImageResource(R.drawable.photo_msg_placeholder);
            return null;
        }

        @Override
        public Object processStickerMessage(StickerMessage stickerMessage) {
            StickerBubbleCell stickerBubbleCell = (StickerBubbleCell) this.messageBubbleCell;

            // A sticker message carries a single sticker.
            Sticker sticker = stickerMessage.getSticker();
            // With no sticker, the image view is left as it was.
            if (sticker != null) {
                // The directory and file name are joined by plain concatenation, so the directory
                // string must end with a separator.
                String stickerFilePath = MessageRecyclerAdapter.this.getMessageActivity()
                        .getSystemServiceProvider().getStickerFilePath() + sticker.getCacheImageFileName();
                File stickerFile = new File(stickerFilePath);
                if (stickerFile.exists()) {
                    // The "file:" prefix makes Picasso read the string as a local file URI.
                    Picasso.with(itemView.getContext())
                            .load("file:" + stickerFilePath)
                            .into(stickerBubbleCell.stickerImageView);
                } else {
                    // If the cached image file is not there, the sticker's icon path is loaded
                    // instead.
                    Picasso.with(itemView.getContext())
                            .load(sticker.getIconFilePath())
                            .into(stickerBubbleCell.stickerImageView);
                }
            }

            return null;
        }
    }

    public enum LayoutType {
        /**
         * getValue returns these ids, 1 to 6, which differ from the ordinals, 0 to 5.
         */
        LEFT(1), CENTER(2), RIGHT(3), SINGLE(4), MY(5), STICKER(6);

        private final int id;

        LayoutType(int id) {
            this.id = id;
        }

        public int getValue() {
            return id;
        }
    }

    // getters and setters
    public void setMessages(List<Message> messages) {
        // Only swaps the reference. The RecyclerView is not notified here, so the caller must
        // trigger a refresh.
        this.messages = messages;
    }

    public List<Message> getMessages() {
        return this.messages;
    }

    /**
     * Takes a message index; a view position must first have LEFT_PLACEHOLDER_ITEM_COUNT
     * subtracted.
     */
    public Message getMessage(int position) {
        return messages.get(position);
    }

    public MessageActivity getMessageActivity() {
        return messageActivity;
    }

    public int getPrevPosition() {
        return prevPosition;
    }
}
