/*
 * newInstance stores the message in the fragment's arguments, and onCreate reads it back from
 * them, so a page the pager recreates still knows its photo. onViewCreated starts one Picasso
 * load. Its callback hides the progress bar in either outcome, but only on success does it set
 * imageLoaded and report the photo. onFocus checks that same flag, so a page whose load failed or
 * is still running reports nothing when it gets the focus.
 */
package com.obletec.howler.ui.message;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.google.inject.Inject;
import com.obletec.howler.R;
import com.obletec.howler.auth.Session;
import com.obletec.howler.message.Message;
import com.obletec.howler.message.PhotoMessage;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import java.io.File;

import roboguice.fragment.RoboFragment;
import roboguice.inject.InjectView;

/**
 * One page of the photo viewer. It loads the local photo, else the server copy, and reports the
 * loaded photo to its handler, again each time the page gets the focus. The image view takes no
 * taps, so the pager still sees them.
 */
public class PhotoDetailPageFragment extends RoboFragment {

    public interface OnImageLoadedHandler {
        void onImageLoaded(PhotoMessage message);
    }

    /**
     * This key holds the serialized message in the arguments bundle.
     */
    private static final String MESSAGE = "message";

    @Inject
    Session session;
    @InjectView(R.id.photo_page_image_view)
    ImageView imageView;
    @InjectView(R.id.photo_page_progress_bar)
    ProgressBar progressBar;

    private PhotoMessage message;
    /**
     * Null for pages the pager restored from saved state.
     */
    private OnImageLoadedHandler onImageLoadedHandler;
    /**
     * Set only in onSuccess, so a failed load leaves it false and onFocus stays silent.
     */
    private boolean imageLoaded;

    public static PhotoDetailPageFragment newInstance(Message message) {
        PhotoDetailPageFragment fragment = new PhotoDetailPageFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable(MESSAGE, message);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The cast requires the message given to newInstance to be a PhotoMessage, or it throws
        // here.
        message = (PhotoMessage) getArguments().getSerializable(MESSAGE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_photo_detail_page, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        String localPhotoPath = message.getLocalPhotoPath();
        // A non-null local path always wins; otherwise the server URL gets the session token as
        // the access_token query parameter.
        RequestCreator request = localPhotoPath != null
                ? Picasso.with(getActivity()).load(new File(localPhotoPath))
                : Picasso.with(getActivity()).load(message.getPhotoUrl() + "?access_token=" + session.getAccessToken());
        // fit waits until the image view is measured, and centerInside keeps the whole photo
        // visible without cropping.
        request.fit().centerInside().into(imageView, new Callback() {
            @Override
            public void onSuccess() {
                imageLoaded = true;
                progressBar.setVisibility(View.GONE);
                reportImageLoaded();
            }

            @Override
            public void onError() {
                progressBar.setVisibility(View.GONE);
            }
        });
    }

    public void setOnImageLoadedHandler(OnImageLoadedHandler handler) {
        this.onImageLoadedHandler = handler;
    }

    /**
     * Called when the pager settles on this page.
     */
    public void onFocus() {
        if (imageLoaded) {
            reportImageLoaded();
        }
    }

    private void reportImageLoaded() {
        if (onImageLoadedHandler != null) {
            onImageLoadedHandler.onImageLoaded(message);
        }
    }
}
