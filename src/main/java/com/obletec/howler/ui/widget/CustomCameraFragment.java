package com.obletec.howler.ui.widget;

import android.os.Bundle;

import com.commonsware.cwac.camera.CameraFragment;

/**
 * Camera preview for the recording panel. Its CustomCameraHost crops each photo to the ratio of
 * refPictureFrameSize, writes it to photoPath and then tells the listener.
 */
public class CustomCameraFragment extends CameraFragment {

    public interface CustomCameraFragmentListener {
        void onPhotoSaved(String photoPath);
    }

    public static class Size {
        private final int width;
        private final int height;

        public Size(int width, int height) {
            this.width = width;
            this.height = height;
        }

        public int getWidth() {
            return width;
        }

        public int getHeight() {
            return height;
        }
    }

    Size refPictureFrameSize;
    String photoPath;
    boolean useFrontCamera;
    CustomCameraFragmentListener listener;
    /**
     * Set by takePictureAfterAutoFocus; the host takes the picture on the next focus result.
     */
    boolean shouldTakePicture;

    public CustomCameraFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHost(new CustomCameraHost(this, getActivity()));
    }

    public void setRefPictureFrameSize(Size refPictureFrameSize) {
        this.refPictureFrameSize = refPictureFrameSize;
    }

    public void setPhotoPath(String photoPath) {
        this.photoPath = photoPath;
    }

    public void setUseFrontCamera(boolean useFrontCamera) {
        this.useFrontCamera = useFrontCamera;
    }

    public void setListener(CustomCameraFragmentListener listener) {
        this.listener = listener;
    }

    public void takePictureAfterAutoFocus() {
        shouldTakePicture = true;
        autoFocus();
    }
}
