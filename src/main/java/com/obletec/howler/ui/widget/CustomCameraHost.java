/*
 * Adapts the camera library's host to one fragment, taking still pictures only at the supported
 * size nearest 1080x1920. Each captured image is cropped to the aspect ratio of the fragment's
 * reference frame, re-encoded, and written to the fragment's photo path. After writing, the
 * fragment's listener is notified on the UI thread. An autofocus callback takes a picture when the
 * fragment has flagged one as pending. The fragment's fields are read on each call, so they must
 * be set before the camera uses this host.
 */
package com.obletec.howler.ui.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.media.ThumbnailUtils;
import android.util.Log;

import com.commonsware.cwac.camera.CameraHost;
import com.commonsware.cwac.camera.CameraUtils;
import com.commonsware.cwac.camera.PictureTransaction;
import com.commonsware.cwac.camera.SimpleCameraHost;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.Iterator;

class CustomCameraHost extends SimpleCameraHost {
    final CustomCameraFragment fragment;

    CustomCameraHost(CustomCameraFragment fragment, Context context) {
        super(context);
        this.fragment = fragment;
    }

    @Override
    protected File getPhotoPath() {
        return new File(fragment.photoPath);
    }

    @Override
    public CameraHost.RecordingHint getRecordingHint() {
        return CameraHost.RecordingHint.STILL_ONLY;
    }

    /**
     * Keeps the supported size with the smallest squared distance to 1080x1920. For example,
     * 1080x1920 scores 0 and 720x1280 scores 360²+640² = 539200. Strict less-than keeps the first
     * of equal scores, and the smallest size is returned only if the list is empty.
     */
    @Override
    public Camera.Size getPictureSize(PictureTransaction xact, Camera.Parameters parameters) {
        Iterator<Camera.Size> i = parameters.getSupportedPictureSizes().iterator();
        Camera.Size result = CameraUtils.getSmallestPictureSize(parameters);
        double diff = Double.MAX_VALUE;
        while (i.hasNext()) {
            Camera.Size size = i.next();
            double currentDiff = Math.pow(1080 - size.width, 2) + Math.pow(1920 - size.height, 2);
            if (diff > currentDiff) {
                diff = currentDiff;
                result = size;
            }
        }
        Log.i("CustomCameraFragment", "Camera Image best size found: " + result.width + ":" + result.height);
        return result;
    }

    @Override
    public float maxPictureCleanupHeapUsage() {
        return 1.0f;
    }

    /**
     * The base class receives the cropped, quality-100 JPEG bytes rather than the raw capture, and
     * the listener callback is posted to the UI thread.
     */
    @Override
    public void saveImage(PictureTransaction pictureTransaction, byte[] image)
    {
        Bitmap bitmap = getCenterCroppedBitmap(image);
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
        byte[] bitmapData = stream.toByteArray();
        super.saveImage(pictureTransaction, bitmapData);

        fragment.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                fragment.listener.onPhotoSaved(fragment.photoPath);
            }
        });
    }


    private Bitmap getCenterCroppedBitmap(byte[] image)
    {
        assert fragment.refPictureFrameSize != null;

        // Determine final image target size
        int targetWidth = fragment.refPictureFrameSize.getWidth();
        int targetHeight = fragment.refPictureFrameSize.getHeight();

        // Decode bitmap from image
        Bitmap originalBitmap = BitmapFactory.decodeByteArray(image, 0, image.length);
        int originalWidth = originalBitmap.getWidth();
        int originalHeight = originalBitmap.getHeight();

        // Determine final cropped image size based on the reference frame ratio
        int croppedWidth = 0;
        int croppedHeight = 0;
        // The full shorter side is kept and the other side comes from the target ratio. A
        // 3000x4000 photo with a 300x400 frame gives 3000 by 400*3000/300 = 4000, and a 4000x3000
        // photo gives 300*3000/400 = 2250 by 3000. Integer division truncates, and
        // extractThumbnail recycles the original bitmap.
        if (originalWidth <= originalHeight)
        {
            croppedWidth = originalWidth;
            croppedHeight = targetHeight * croppedWidth / targetWidth;
        }
        else
        {
            croppedHeight = originalHeight;
            croppedWidth = targetWidth * croppedHeight / targetHeight;
        }

        // Crop bitmap down
        Bitmap croppedBitmap = ThumbnailUtils.extractThumbnail(originalBitmap, croppedWidth, croppedHeight, ThumbnailUtils.OPTIONS_RECYCLE_INPUT);

        return croppedBitmap;
    }

    @Override
    public void onAutoFocus(boolean success, Camera camera)
    {
        super.onAutoFocus(success, camera);
        // A shot happens only after focus completes, and clearing the flag stops later focus
        // events from taking further pictures.
        if (fragment.shouldTakePicture)
        {
            fragment.takePicture();
            fragment.shouldTakePicture = false;
        }
    }

    /**
     * The camera facing follows the fragment's flag each time this is asked.
     */
    @Override
    protected boolean useFrontFacingCamera() { return fragment.useFrontCamera; }
}
