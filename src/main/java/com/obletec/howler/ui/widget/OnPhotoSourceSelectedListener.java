package com.obletec.howler.ui.widget;

/**
 * Told which photo source the user picked in the recording panel.
 */
public interface OnPhotoSourceSelectedListener {
    enum Source {
        CAMERA, CAMERA_ROLL
    }

    void onPhotoSourceSelected(Source source);
}
