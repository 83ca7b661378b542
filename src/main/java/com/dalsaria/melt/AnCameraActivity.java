/*
 * Base for screens that capture a picture or video, or pick an image from the device, leaving what
 * to do with the result to subclasses. Depending on mMode, onCreate either adds an
 * AnCameraFragment configured through a Bundle of arguments or launches an image picker. A picked
 * image is resolved to a file path through the content resolver when possible, decoded and scaled
 * to fit 320 by 568. It then reaches handleResizeImage, the same hook a camera capture uses.
 * Toggling the camera swaps in a new fragment built for the other device. mMode, mPost,
 * mMaxVideoLength and mCamMedia are read during this class's onCreate, so subclasses must set them
 * before it runs.
 */
package com.dalsaria.melt;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.Window;
import android.view.WindowManager;

import com.dalsaria.melt.fragments.AnCameraFragment;
import com.dalsaria.melt.libs.ImageLib;
import com.dalsaria.melt.models.Post;

import java.io.File;
import java.io.FileNotFoundException;

public abstract class AnCameraActivity extends AnActivity
        implements AnCameraFragment.listener {

    /*
     |--------------------------------------------------------------------------
     | Constants
     |--------------------------------------------------------------------------
     */
    private static final int MIN_WIDTH      = 320;
    /**
     * Bounds passed to ImageLib both when decoding and when resizing a picked image.
     */
    private static final int MIN_HEIGHT     = 568;
    /**
     * Request code that onActivityResult matches to recognise the picker's result.
     */
    private static final int REQ_CODE_CAMERA_LIBRARY = 10001;
    /**
     * Tag used to add the camera fragment and to find it again after recreation.
     */
    private static final String TAG_CAMERA_FRAGMENT  = "camera";

    /*
     |--------------------------------------------------------------------------
     | CONFIG VARS
     |--------------------------------------------------------------------------
     */
    protected Mode mMode = Mode.CAPTURE_AND_PICK;
    /**
     * When set, its string form is passed to the fragment as the "post" argument. When null, that
     * argument is left out.
     */
    protected Post mPost = null;
    /**
     * Zero means unset, and onCreate then fills it from R.integer.video_max_length.
     */
    protected int mMaxVideoLength;
    /**
     * Passed to the fragment as the "cam_media" argument.
     */
    protected AnCameraFragment.MediaMode mCamMedia;

    /*
     |--------------------------------------------------------------------------
     | Variables
     |--------------------------------------------------------------------------
     */
    protected AnCameraFragment mCameraFragment;
    /**
     * Device that the next added fragment will open. The device toggle flips it.
     */
    private AnCameraFragment.DeviceMode mCamDevice;
    /**
     * Number of distinct camera facings found, from 0 to 2, not the raw camera count. Example: two
     * back cameras and one front camera give 2.
     */
    private int mCamCount;

    /*
     |--------------------------------------------------------------------------
     | Activity Overrides
     |--------------------------------------------------------------------------
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // requestWindowFeature has to be called before setContentView, which follows below.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // Theme is set before setContentView so the inflated layout picks it up.
        setTheme(R.style.CameraTheme);
        setContentView(R.layout.activity_post_camera);

        // Default value, unless a subclass set its own limit before this runs.
        if (mMaxVideoLength == 0) {
            mMaxVideoLength = getResources().getInteger(R.integer.video_max_length);
        }

        // A fresh start builds the camera fragment or opens the picker. On recreation the fragment
        // is found again by tag instead of being added twice. Camera info is read again because
        // mCamDevice and mCamCount are not saved; the device is the one the fragment shows.
        if (savedInstanceState == null) {
            if(mMode == Mode.CAPTURE_ONLY || mMode == Mode.CAPTURE_AND_PICK) {
                getCameraDeviceInfo();
                addCameraFragment();
            } else {
                // PICK_ONLY skips the camera and goes straight to the picker. The picker's result
                // comes back through onActivityResult, which finishes the activity in this mode.
                startCameraLibraryActivity();
            }
        } else {
            if(mMode == Mode.CAPTURE_ONLY || mMode == Mode.CAPTURE_AND_PICK) {
                getCameraDeviceInfo();
                mCameraFragment = (AnCameraFragment) getFragmentManager()
                        .findFragmentByTag(TAG_CAMERA_FRAGMENT);
                mCamDevice = (AnCameraFragment.DeviceMode) mCameraFragment.getArguments().getSerializable("cam_device");
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent imageReturnedIntent) {
        super.onActivityResult(requestCode, resultCode, imageReturnedIntent);

        switch(requestCode) {
            case REQ_CODE_CAMERA_LIBRARY:
                if(resultCode == Activity.RESULT_OK){
                    Uri imageUri = imageReturnedIntent.getData();
                    String[] filePathColumn = {MediaStore.Images.Media.DATA};

                    String filePath;
                    try {
                        // Queries the DATA column to get a filesystem path. Any exception from the
                        // query through reading the column leaves filePath null, so decoding goes
                        // through the Uri instead.
                        Cursor cursor = getContentResolver().query(imageUri, filePathColumn, null, null, null);
                        try {
                            cursor.moveToFirst();

                            int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
                            filePath = cursor.getString(columnIndex);
                        } finally {
                            cursor.close();
                        }
                    } catch (Exception e) {
                        filePath = null;
                    }

                    Bitmap image = null;
                    try {
                        // Two ways to decode: by path, or by Uri through the content resolver,
                        // which is also the fallback when the path decode returns null.
                        if(filePath == null) {
                            image = ImageLib.fileToBitmap(this, imageUri, MIN_WIDTH, MIN_HEIGHT);
                        } else {
                            image = ImageLib.fileToBitmap(filePath, MIN_WIDTH, MIN_HEIGHT);

                            // Maybe the filePath is not null, but still failed to decode
                            // Try to retrieve the stream from imageUri again
                            if(image == null) {
                                image = ImageLib.fileToBitmap(this, imageUri, MIN_WIDTH, MIN_HEIGHT);
                            }
                        }
                    } catch (FileNotFoundException e) {
                        // On FileNotFoundException the image stays null and nothing is handed on
                        // below. In PICK_ONLY mode the activity still finishes.
                        System.out.println("ERROR: FILE NOT FOUND EXCEPTION");
                    }

                    if(image != null) {
                        // After decoding, the image is scaled down again so it fits within
                        // MIN_WIDTH by MIN_HEIGHT.
                        image = ImageLib.resizeDownToFit(image, MIN_WIDTH, MIN_HEIGHT);
                        handleResizeImage(image);
                    }

                    // A cancelled pick never reaches this point, so PICK_ONLY closes the activity
                    // only after a RESULT_OK pick.
                    if(mMode == Mode.PICK_ONLY) {
                        finish();
                    }

                }
                break;
        }
    }

    /*
     |--------------------------------------------------------------------------
     | AnCameraFragment Overrides
     |--------------------------------------------------------------------------
     */
    @Override
    public void onAnCameraFragmentDeviceToggle() {
        // Flips the device, then replaces the fragment, because the device reaches the fragment
        // only as a creation argument.
        mCamDevice = (mCamDevice == AnCameraFragment.DeviceMode.FRONT) ?
                AnCameraFragment.DeviceMode.BACK : AnCameraFragment.DeviceMode.FRONT;

        // Both transactions target R.id.camera_container: the old fragment is removed and a new
        // one is built with the flipped device.
        removeCameraFragment();
        addCameraFragment();
    }

    @Override
    public void onAnCameraFragmentPickImage() {
        startCameraLibraryActivity();
    }

    @Override
    public void onAnCameraFragmentClick() {}

    @Override
    public void onAnCameraFragmentImageCapture(Bitmap image) {
        // A captured frame goes straight to handleResizeImage, the same hook a picked image
        // reaches after resizing.
        handleResizeImage(image);
    }

    @Override
    public void onAnCameraFragmentVideoCapture(File video, Bitmap thumbnail, int width, int height) {
        handleVideoReceived(video, thumbnail, width, height);
    }

    @Override
    public void onAnCameraFragmentRepost() {}

    /*
     |--------------------------------------------------------------------------
     | Methods
     |--------------------------------------------------------------------------
     */

    protected void handleVideoReceived(File video, Bitmap thumbnail, int width, int height) {}

    public abstract void handleImageReceived(Bitmap image);

    /**
     * Receives each image this class produces, whether from the camera or from the picker after
     * resizing.
     */
    public abstract void handleResizeImage(Bitmap image);

    /*
     |--------------------------------------------------------------------------
     | Util Methods
     |--------------------------------------------------------------------------
     */
    private void addCameraFragment() {
        // TODO: This can be a Parcelable object instead
        Bundle camParams	= new Bundle();
        // Arguments read back by AnCameraFragment. onCreate also reads "cam_device" again from
        // them after recreation.
        camParams.putSerializable("cam_device", mCamDevice);
        camParams.putSerializable("cam_media",  mCamMedia);
        camParams.putInt("cam_count", mCamCount);
        camParams.putInt("video_max_length", mMaxVideoLength);
        // True only in CAPTURE_AND_PICK.
        camParams.putBoolean("can_pick_from_library", mMode == Mode.CAPTURE_AND_PICK);
        if(mPost != null) {
            camParams.putString("post", mPost.toString());
        }

        // Add Camera Fragment here
        mCameraFragment = new AnCameraFragment();
        // A new fragment is built on each call, so its arguments always reflect the current
        // mCamDevice.
        mCameraFragment.setArguments(camParams);

        // The fragment is added with TAG_CAMERA_FRAGMENT so onCreate can find it after recreation.
        getFragmentManager()
            .beginTransaction()
            .add(R.id.camera_container, mCameraFragment, TAG_CAMERA_FRAGMENT)
            .commit();
    }

    private void removeCameraFragment() {
        getFragmentManager()
            .beginTransaction()
            .remove(mCameraFragment)
            .commit();
    }

    @SuppressWarnings("deprecation")
    private void getCameraDeviceInfo() {
        // A single CameraInfo is reused for every index, because getCameraInfo fills it in place.
        Camera.CameraInfo info = new Camera.CameraInfo();
        int		numCams = Camera.getNumberOfCameras();
        boolean hasFront= false;
        boolean hasBack	= false;

        for (int i = 0; i < numCams; i++) {
            Camera.getCameraInfo(i, info);

            if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                hasFront = true;
            } else if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                hasBack = true;
            }
        }

        // Adds to mCamCount, which starts at 0 in each new instance.
        mCamCount  += (hasFront) ? 1 : 0;
        mCamCount  += (hasBack ) ? 1 : 0;
        // The front camera is preferred when present. A device with no cameras gets BACK and a
        // count of 0.
        mCamDevice = (hasFront) ?
                AnCameraFragment.DeviceMode.FRONT : AnCameraFragment.DeviceMode.BACK;
    }

    /**
     * Calls setListeners and resumeCamera on the current fragment. mCameraFragment is set only in
     * the capture modes, so this needs one of those modes.
     */
    protected void recoverCamera() {
        mCameraFragment.setListeners();
        mCameraFragment.resumeCamera();
    }

    public void startCameraLibraryActivity() {
        // The picked image's Uri comes back in onActivityResult under REQ_CODE_CAMERA_LIBRARY.
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        startActivityForResult(intent, REQ_CODE_CAMERA_LIBRARY);
    }

    /*
    |--------------------------------------------------------------------------
    | Enums
    |--------------------------------------------------------------------------
    */

    /**
     * CAPTURE_ONLY: Don't allow user to pick from the camera roll
     * PICK_ONLY: Let the user to directly pick Image
     *  from the camera roll
     * CAPTURE_AND_PICK : Let the user choose between the two options
     */
    public enum Mode {
    	CAPTURE_ONLY, // Don't allow user to pick from the camera roll
        PICK_ONLY, // Let the user to directly pick Image from the camera roll
        CAPTURE_AND_PICK // Let the user choose between the two options
    }
}
