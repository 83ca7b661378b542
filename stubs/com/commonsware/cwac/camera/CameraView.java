// Stand-in for cwac-camera's CameraView (a device library, not served by any registry). The device
// here has no picture to show: the preview is a plain view, and a picture taken is a plain grey
// JPEG, landscape as a phone's sensor gives it, handed to the host's saveImage on a background thread.
package com.commonsware.cwac.camera;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.Camera;
import android.view.View;
import android.view.ViewGroup;

import java.io.ByteArrayOutputStream;

public class CameraView extends ViewGroup {
    private final View mPreview;
    private CameraHost mHost;
    private Camera mCamera;

    public CameraView(Context context) {
        super(context);
        mPreview = new View(context);
        mPreview.setBackgroundColor(Color.DKGRAY);
        addView(mPreview);
    }

    public void setHost(CameraHost host) {
        mHost = host;
    }

    public PreviewStrategy getPreviewStrategy() {
        return new PreviewStrategy() {
            @Override
            public View getWidget() {
                return mPreview;
            }
        };
    }

    public Camera getCamera() {
        if (mCamera == null) {
            mCamera = Camera.open(mHost != null && mHost.useFrontFacingCamera() ? 1 : 0);
        }
        return mCamera;
    }

    public void takePicture(final PictureTransaction xact) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                Bitmap bitmap = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888);
                bitmap.eraseColor(Color.GRAY);
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
                mHost.saveImage(xact, out.toByteArray());
            }
        }).start();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (mCamera != null) {
            mCamera.release();
            mCamera = null;
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        mPreview.layout(0, 0, r - l, b - t);
    }
}
