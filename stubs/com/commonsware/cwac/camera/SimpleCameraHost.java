// Stand-in for cwac-camera's SimpleCameraHost (a device library, not served by any registry).
package com.commonsware.cwac.camera;

import android.content.Context;
import android.hardware.Camera;

public class SimpleCameraHost implements CameraHost {
    private boolean mUseFrontFacingCamera;
    private boolean mUseFullBleedPreview;

    public SimpleCameraHost(Context context) {
    }

    public Camera.Size getPictureSize(PictureTransaction xact, Camera.Parameters parameters) {
        return parameters.getPictureSize();
    }

    public Camera.Size getPreferredPreviewSizeForVideo(int displayOrientation, int width, int height, Camera.Parameters parameters, Camera.Size deviceHint) {
        return deviceHint;
    }

    /**
     * Writes nothing in this stub; cwac-camera's SimpleCameraHost saves the picture to a file.
     */
    public void saveImage(PictureTransaction xact, byte[] image) {
    }

    public float maxPictureCleanupHeapUsage() {
        return 0.0f;
    }

    public boolean useFrontFacingCamera() {
        return mUseFrontFacingCamera;
    }

    public boolean useFullBleedPreview() {
        return mUseFullBleedPreview;
    }

    public static class Builder {
        private final SimpleCameraHost mHost;

        public Builder(SimpleCameraHost host) {
            mHost = host;
        }

        public Builder useFrontFacingCamera(boolean value) {
            mHost.mUseFrontFacingCamera = value;
            return this;
        }

        public Builder useFullBleedPreview(boolean value) {
            mHost.mUseFullBleedPreview = value;
            return this;
        }

        public SimpleCameraHost build() {
            return mHost;
        }
    }
}
