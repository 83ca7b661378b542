// Stand-in for cwac-camera's CameraFragment (a device library, not served by any registry): a
// fragment whose view is a CameraView run by its CameraHost. Fragment's own final getHost() hides
// the library's, so the host is kept here and handed to the view.
package com.commonsware.cwac.camera;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class CameraFragment extends Fragment {
    private CameraHost mHost;
    private CameraView mCameraView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mCameraView = new CameraView(getActivity());
        mCameraView.setHost(mHost == null ? new SimpleCameraHost(getActivity()) : mHost);
        return mCameraView;
    }

    public void setHost(CameraHost host) {
        mHost = host;
    }

    public void takePicture(PictureTransaction xact) {
        mCameraView.takePicture(xact);
    }
}
