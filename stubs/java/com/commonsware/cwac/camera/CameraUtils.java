// Stand-in for com.commonsware.cwac.camera.CameraUtils (CWAC Camera, not served).
package com.commonsware.cwac.camera;

import android.hardware.Camera;

public class CameraUtils {

    /** The supported picture size with the smallest area, or null when none is listed. */
    public static Camera.Size getSmallestPictureSize(Camera.Parameters parameters) {
        Camera.Size result = null;
        for (Camera.Size size : parameters.getSupportedPictureSizes()) {
            if (result == null || size.width * size.height < result.width * result.height) {
                result = size;
            }
        }
        return result;
    }
}
