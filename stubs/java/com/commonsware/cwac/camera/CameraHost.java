// Stand-in for com.commonsware.cwac.camera.CameraHost (CWAC Camera, not served): what a
// CameraFragment asks of its host: which camera, what picture size, and where the picture goes.
package com.commonsware.cwac.camera;

import android.hardware.Camera;

public interface CameraHost extends Camera.AutoFocusCallback {

    enum RecordingHint {
        STILL_ONLY
    }

    RecordingHint getRecordingHint();

    /** The id of the camera to open. */
    int getCameraId();

    Camera.Size getPictureSize(PictureTransaction xact, Camera.Parameters parameters);

    /** Share of the heap a host may use to clean up a picture; this stand-in does no clean-up. */
    float maxPictureCleanupHeapUsage();

    /** Called off the main thread with the JPEG data of a picture. */
    void saveImage(PictureTransaction xact, byte[] image);
}
