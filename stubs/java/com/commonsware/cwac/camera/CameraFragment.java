// Stand-in for com.commonsware.cwac.camera.CameraFragment (CWAC Camera, not served): a fragment
// showing the host's camera preview over android.hardware.Camera, with auto-focus and pictures
// handed to the host.
package com.commonsware.cwac.camera;

import android.app.Fragment;
import android.hardware.Camera;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import java.io.IOException;

public class CameraFragment extends Fragment implements SurfaceHolder.Callback {

    private static final String TAG = "CameraFragment";

    private CameraHost host;
    private Camera camera;
    private SurfaceHolder surface;
    private boolean inPreview;

    public void setHost(CameraHost host) {
        this.host = host;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The preview is a plain SurfaceView in this stub, where CWAC Camera's fragment returns
        // its own CameraView.
        SurfaceView preview = new SurfaceView(getActivity());
        preview.getHolder().addCallback(this);
        return preview;
    }

    /** Opens the host's camera turned to the screen, so preview and pictures come out upright. */
    @Override
    public void onResume() {
        super.onResume();
        int cameraId = host.getCameraId();
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(cameraId, info);
        int degrees = 90 * getActivity().getWindowManager().getDefaultDisplay().getRotation();
        boolean front = info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT;
        camera = Camera.open(cameraId);
        camera.setDisplayOrientation(front
                ? (360 - (info.orientation + degrees) % 360) % 360 : (info.orientation - degrees + 360) % 360);
        Camera.Parameters parameters = camera.getParameters();
        parameters.setRotation(front ? (info.orientation - degrees + 360) % 360 : (info.orientation + degrees) % 360);
        parameters.setRecordingHint(host.getRecordingHint() != CameraHost.RecordingHint.STILL_ONLY);
        camera.setParameters(parameters);
        startPreview();
    }

    @Override
    public void onPause() {
        if (camera != null) {
            if (inPreview) {
                camera.stopPreview();
                inPreview = false;
            }
            camera.release();
            camera = null;
        }
        super.onPause();
    }

    private void startPreview() {
        if (camera == null || surface == null || inPreview) {
            return;
        }
        try {
            camera.setPreviewDisplay(surface);
            camera.startPreview();
            inPreview = true;
        } catch (IOException e) {
            Log.e(TAG, "Could not show the camera preview", e);
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        surface = holder;
        startPreview();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        if (camera != null && inPreview) {
            camera.stopPreview();
            inPreview = false;
        }
        surface = null;
    }

    /** The host hears the result through onAutoFocus. */
    public void autoFocus() {
        if (inPreview) {
            camera.autoFocus(host);
        }
    }

    /** Takes a picture at the host's size; the host saves it off the main thread. */
    public void takePicture() {
        // When no preview is running, this stub returns without taking a picture, unlike CWAC
        // Camera, which throws IllegalStateException because preview must have started first.
        if (!inPreview) {
            return;
        }
        final PictureTransaction xact = new PictureTransaction();
        Camera.Parameters parameters = camera.getParameters();
        Camera.Size size = host.getPictureSize(xact, parameters);
        parameters.setPictureSize(size.width, size.height);
        camera.setParameters(parameters);
        inPreview = false;
        camera.takePicture(null, null, (data, pictureCamera) -> {
            startPreview();
            new Thread(() -> host.saveImage(xact, data)).start();
        });
    }
}
