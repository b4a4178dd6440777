/*
 * Finds the views an audio or photo bubble uses in the stub the base class inflates, and hands a
 * tap on the audio area to the activity's current state.
 */
package com.obletec.howler.ui.message.cell;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.joooonho.SelectableRoundedImageView;
import com.obletec.howler.R;
import com.obletec.howler.message.Message;
import com.obletec.howler.ui.adapter.MessageRecyclerAdapter;

/**
 * Base cell for audio and photo messages; the adapter fills its views per message kind. The stub
 * must contain audio_layout (a RelativeLayout), photo_image_view, background_image_view,
 * duration_text_view, audio_control_image_view, photo_duration_layout and
 * photo_duration_text_view.
 */
public abstract class AudioBubbleCell extends MessageBubbleCell {
    /**
     * These fields must stay without initializers: initLayout sets them while the base constructor
     * runs, and an initializer would then reset them to null.
     */
    public TextView durationTextView;
    public ImageView audioControlImageView;
    public SelectableRoundedImageView photoImageView;
    public ImageView backgroundImageView;
    public View photoMessageDurationLinearLayout;
    public TextView photoDurationTextView;
    View audioLayout;

    AudioBubbleCell(View itemView, MessageRecyclerAdapter messageRecyclerAdapter, Message message) {
        super(itemView, messageRecyclerAdapter, message);
    }

    @Override
    void initLayout() {
        // Comes first, since it inflates the stub searched below.
        super.initLayout();

        audioLayout = stub.findViewById(R.id.audio_layout);
        durationTextView = stub.findViewById(R.id.duration_text_view);
        audioControlImageView = stub.findViewById(R.id.audio_control_image_view);
        photoImageView = stub.findViewById(R.id.photo_image_view);
        backgroundImageView = stub.findViewById(R.id.background_image_view);
        photoMessageDurationLinearLayout = stub.findViewById(R.id.photo_duration_layout);
        photoDurationTextView = stub.findViewById(R.id.photo_duration_text_view);
    }

    @Override
    public void onClick() {
        // Each bind replaces the listener; the message and the current state are read at tap time,
        // so a reused row reports its latest message.
        audioLayout.setOnClickListener(view ->
                messageRecyclerAdapter.getMessageActivity().getCurrentState().onMessageClick(message));
    }
}
