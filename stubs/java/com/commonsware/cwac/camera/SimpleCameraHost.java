// Stand-in for com.commonsware.cwac.camera.SimpleCameraHost (CWAC Camera, not served): a host that
// opens the back or front camera and writes each picture to getPhotoPath().
package com.commonsware.cwac.camera;

import android.content.Context;
import android.hardware.Camera;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public abstract class SimpleCameraHost implements CameraHost {

    private static final String TAG = "SimpleCameraHost";

    /** The context is not needed here: hosts name the photo path themselves. */
    public SimpleCameraHost(Context context) {
    }

    protected abstract File getPhotoPath();

    protected boolean useFrontFacingCamera() {
        return false;
    }

    /** The first camera facing the wanted way, else camera 0. */
    @Override
    public int getCameraId() {
        int facing = useFrontFacingCamera()
                ? Camera.CameraInfo.CAMERA_FACING_FRONT : Camera.CameraInfo.CAMERA_FACING_BACK;
        Camera.CameraInfo info = new Camera.CameraInfo();
        for (int id = 0; id < Camera.getNumberOfCameras(); id++) {
            Camera.getCameraInfo(id, info);
            if (info.facing == facing) {
                return id;
            }
        }
        return 0;
    }

    @Override
    public void saveImage(PictureTransaction xact, byte[] image) {
        try (FileOutputStream out = new FileOutputStream(getPhotoPath())) {
            out.write(image);
        } catch (IOException e) {
            Log.e(TAG, "Could not save picture to " + getPhotoPath(), e);
        }
    }

    @Override
    public void onAutoFocus(boolean success, Camera camera) {
    }
}
