/*
 * Shows a single text message on its own screen: newInstance stores the message as a serializable
 * argument, onCreate reads it back, and onActivityCreated puts its text into the content view once
 * the injected views exist, with the close button acting as back. setCurrentMessage swaps the
 * message and refreshes the text, so it relies on the views already being injected.
 */
package com.obletec.howler.ui.message;

import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.obletec.howler.R;
import com.obletec.howler.message.TextMessage;

import roboguice.fragment.RoboFragment;
import roboguice.inject.InjectView;

public class TextDetailFragment extends RoboFragment {

    public static final String MESSAGE = "message";
    public static final String TAG = "TextDetailFragment";

    @InjectView(R.id.content_text_view)
    TextView contentTextView;
    @InjectView(R.id.close_button)
    FloatingActionButton closeButton;

    private TextMessage currentMessage;

    public static TextDetailFragment newInstance(TextMessage currentMessage) {
        TextDetailFragment fragment = new TextDetailFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable(MESSAGE, currentMessage);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The fragment expects to be created through newInstance, which is what supplies this
        // argument.
        currentMessage = (TextMessage) getArguments().getSerializable(MESSAGE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_text_detail, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The text is set here rather than in onCreate because the injected views are only
        // available once the view has been created.
        updateMessageDetail(currentMessage);
        // Closing goes through the activity's own back handling, so removing the fragment is left
        // to whatever back does there.
        closeButton.setOnClickListener(v -> getActivity().onBackPressed());
    }

    /**
     * Only safe to call after the view exists, since it writes straight into contentTextView.
     */
    public void setCurrentMessage(TextMessage currentMessage) {
        this.currentMessage = currentMessage;
        updateMessageDetail(currentMessage);
    }

    private void updateMessageDetail(TextMessage currentMessage) {
        contentTextView.setText(currentMessage.getText());
    }
}
