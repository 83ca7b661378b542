// Stand-in for cwac-camera's CameraHost (a device library, not served by any registry).
package com.commonsware.cwac.camera;

import android.hardware.Camera;

public interface CameraHost {
    Camera.Size getPictureSize(PictureTransaction xact, Camera.Parameters parameters);

    Camera.Size getPreferredPreviewSizeForVideo(int displayOrientation, int width, int height, Camera.Parameters parameters, Camera.Size deviceHint);

    void saveImage(PictureTransaction xact, byte[] image);

    float maxPictureCleanupHeapUsage();

    boolean useFrontFacingCamera();

    boolean useFullBleedPreview();
}
