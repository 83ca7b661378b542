/*
 * Camera screen fragment that shows a live preview inside its own layout and turns a press on the
 * capture button into either a still image or a short video, reporting each result to the hosting
 * activity through the listener interface. Arguments read in onCreate fix the camera device, media
 * mode, camera count, video length, library option and optional repost before the view is built;
 * onCreateView then finds the buttons and sets up the recording animation and the delayed
 * runnables. In video mode, holding the button past a short delay starts a MediaRecorder on the
 * unlocked camera. Releasing the button or reaching the maximum length stops it, and a quick
 * release or a failed stop falls back to a still image. The flash mode string, the recorder and
 * the stop flag are shared by these paths, and the public pauseCamera and resumeCamera reapply the
 * flash and reset the recording state.
 */
package com.dalsaria.melt.fragments;

import android.animation.ObjectAnimator;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.dalsaria.melt.R;
import com.dalsaria.melt.libs.ImageLib;
import com.dalsaria.melt.libs.VideoLib;
import com.dalsaria.melt.models.Post;
import com.dalsaria.melt.views.AnRotatedProgressBar;
import com.commonsware.cwac.camera.CameraFragment;
import com.commonsware.cwac.camera.CameraView;
import com.commonsware.cwac.camera.PictureTransaction;
import com.commonsware.cwac.camera.SimpleCameraHost;
import com.crashlytics.android.Crashlytics;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.IOException;
import java.util.List;

/**
 * Acts as the click listener for the buttons and the preview and as the touch listener for the
 * capture button, so onClick dispatches by view id and onTouch by event action.
 */
public class AnCameraFragment extends CameraFragment implements
    View.OnClickListener,
    View.OnTouchListener
{
    /**
     * Every handler casts getActivity() to this type, so the hosting activity must implement it or
     * the first event fails with a ClassCastException.
     */
    public interface listener {
        public void onAnCameraFragmentDeviceToggle();
        public void onAnCameraFragmentImageCapture(Bitmap image);
        public void onAnCameraFragmentPickImage();
        public void onAnCameraFragmentRepost();
        /**
         * Receives the cache file temp.mp4, a thumbnail made from it, and the width and height
         * that setRecorder already swapped into portrait order.
         */
        public void onAnCameraFragmentVideoCapture(File file, Bitmap image, int width, int height);
        public void onAnCameraFragmentClick();
    }

    /**
     * Read from the cam_media argument: PHOTO captures on press, VIDEO records only while the
     * button is held past VIDEO_START_DELAY.
     */
    public enum MediaMode {
        PHOTO,
        VIDEO
    }

    public enum DeviceMode {
        FRONT,
        BACK
    }

    /**
     * Min Dimensions for image
     */
    private static final int MIN_WIDTH = 320;
    /**
     * With MIN_WIDTH these are portrait bounds for output bitmaps; getOptimalSize checks them
     * swapped because camera sizes are landscape, so 640x480 passes (640 >= 568, 480 >= 320).
     */
    private static final int MIN_HEIGHT = 568;
    /**
     * Delay before video recording starts
     */
    private static final int VIDEO_START_DELAY = 800;

    /**
     * Set false when recording starts and true by the first stop, so the release and the auto-stop
     * timer cannot both stop and release the same recorder.
     */
    private boolean mIsCaptureVideoStopped;
    /**
     * Media Recorder
     */
    private MediaRecorder mRecorder;
    /**
     * Camera Mode (photo/video)
     */
    private MediaMode mCamMedia;
    /**
     * Camera Device (front/back)
     */
    private DeviceMode mCamDevice;
    /**
     * Number of Devices (to hide/show toggle button)
     */
    private int mCamCount;
    /**
     * Max length for video
     */
    private int mVideoMaxLength;
    /**
     * Dimensions of device screen
     */
    private int mScreenH, mScreenW;
    /**
     * Dimensions of recorded video
     */
    private int mVideoHeight, mVideoWidth;
    /**
     * Flash Buttons
     */
    private ImageButton mButtonFlash;
    /**
     * Toggle Device Button
     */
    private ImageButton mButtonDevice;
    /**
     * Capture Button
     */
    private ImageButton mButtonCapture;
    /**
     * Library Button
     */
    private ImageButton mButtonLibrary;
    /**
     * Repost Button
     */
    private ImageView mRepostImage;
    /**
     * Circle Animation
     */
    private ObjectAnimator mRecordingAnimation;
    /**
     * Circular bar driven from 0 to 100 by mRecordingAnimation; resumeCamera resets it to 0.
     */
    private AnRotatedProgressBar mRecordingProgress;
    /**
     * Camera View
     */
    private View mCameraView;
    /**
     * Holds "on" or "off"; setFlashButton sets it to "off", the flash button flips it, and
     * pauseCamera and resumeCamera read it to switch the torch.
     */
    private String mFlashMode;
    /**
     * Run on Handler
     */
    private Runnable mRunnableStartAnimation;
    /**
     * Posted on press in video mode and removed on a quick release, so only a hold longer than
     * VIDEO_START_DELAY starts recording.
     */
    private Runnable mRunnableStartRecord;
    /**
     * Posted for mVideoMaxLength once recording starts so it ends on its own; removed whenever a
     * stop comes first.
     */
    private Runnable mRunnableStopRecord;
    /**
     * Delay Handler
     */
    private Handler mHandler;

    /**
     * Repost Image
     */
    private Post mPost;

    /**
     * From the can_pick_from_library argument; it only controls whether the library button is
     * shown.
     */
    private boolean mCanPickFromLibrary;

    /**
     * CONSTRUCTOR
     */
    public AnCameraFragment() {
        // Created in the constructor, so it is bound to the constructing thread's looper, and
        // every delayed capture step runs there.
        mHandler = new Handler();
    }

    // LIFE-CYCLE METHODS
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // retrieve arguments
        mCamDevice = (DeviceMode) getArguments().getSerializable("cam_device");
        // All keys come from the arguments bundle, which must be set before onCreate; a missing
        // int key reads as 0.
        mCamMedia = (MediaMode) getArguments().getSerializable("cam_media");
        mCamCount = getArguments().getInt("cam_count");
        // video_max_length must exceed 500 ms, because the animation duration set in onCreateView
        // is this value minus 500.
        mVideoMaxLength = getArguments().getInt("video_max_length");
        mCanPickFromLibrary = getArguments().getBoolean("can_pick_from_library");
        String postStr = getArguments().getString("post");
        // When a post string is present it is parsed into the post offered for reposting;
        // otherwise mPost stays null and setRepostImage hides the repost image.
        mPost = postStr == null ? null : new Post(postStr);
        // set camera host
        setCameraHost();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The library builds the camera view, and this fragment nests it inside its own layout so
        // the buttons draw over the preview.
        mCameraView = super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.fragment_camera, container, false);
        ((ViewGroup) view.findViewById(R.id.camera_preview)).addView(mCameraView);
        // get buttons
        mButtonFlash = (ImageButton) view.findViewById(R.id.button_flash);
        mButtonDevice = (ImageButton) view.findViewById(R.id.button_device);
        mButtonCapture = (ImageButton) view.findViewById(R.id.button_capture);
        mButtonLibrary = (ImageButton) view.findViewById(R.id.button_library);
        mRepostImage = (ImageView) view.findViewById(R.id.repost_image);
        // get recording progressbar
        mRecordingProgress = (AnRotatedProgressBar) view.findViewById(R.id.progress_bar_circle);
        mRecordingAnimation = ObjectAnimator.ofInt(mRecordingProgress, "progress", 0, 100);
        // Ends 500 ms before the maximum length, and it starts 300 ms into recording, so for 10000
        // ms it runs 9500 ms and completes at 9800 ms, just before the auto-stop at 10000 ms.
        mRecordingAnimation.setDuration(mVideoMaxLength - 500);
        mRecordingAnimation.setInterpolator(new LinearInterpolator());
        // create runnables
        mRunnableStartRecord = new Runnable() {
            public void run() {
                handleCaptureVideoStart();
            }
        };
        mRunnableStartAnimation = new Runnable() {
            public void run() {
                mRecordingAnimation.start();
            }
        };
        mRunnableStopRecord = new Runnable() {
            public void run() {
                handleCaptureVideoStop();
            }
        };
        // fetch display metrics
        getDisplayMetrics();
        // set button defaults
        setFlashButton();
        setDeviceButton();
        setRepostImage();
        setLibraryButton();

        // Listeners are attached last, after every view is found and set up; unsetListeners
        // detaches the same set.
        setListeners();

        // return fragment view
        return view;
    }

    /**
     * Any id not listed falls to the default case, which is how clicks on mCameraView, the other
     * view registered with this listener, reach onCameraViewClick.
     */
    public void onClick(View view) {
        switch (view.getId()) {
        case R.id.button_flash:
            onFlashButtonClick();
            break;
        case R.id.button_device:
            onDeviceButtonClick();
            break;
        case R.id.button_library:
            onLibraryButtonClick();
            break;
        case R.id.repost_image:
            onRepostButtonClick();
            break;
        default:
            onCameraViewClick();
            break;
        }
    }

    /**
     * Returns false so the touch is not consumed and the button keeps its own pressed handling.
     */
    public boolean onTouch(View view, MotionEvent motionEvent) {
        switch(motionEvent.getAction()) {
            /* Single press: take photo */
            case MotionEvent.ACTION_DOWN:
                // In photo mode the image is taken at once on press.
                if (mCamMedia == MediaMode.PHOTO) {
                    handleCaptureImage();
                }
                if (mCamMedia == MediaMode.VIDEO) {
                    // In video mode recording is only scheduled, so a tap shorter than 800 ms can
                    // still become a photo on release.
                    mHandler.postDelayed(mRunnableStartRecord, VIDEO_START_DELAY);
                }
                break;

            /* Long press: through error/cancel recording/take photo */
            case MotionEvent.ACTION_UP:
                // A release matters only in video mode: with no recorder yet the hold was too
                // short, so a still is taken and the pending start is cancelled; otherwise the
                // running recording is stopped.
                if (mCamMedia != MediaMode.PHOTO) {
                    if (mRecorder == null) {
                        handleCaptureImage();
                        mHandler.removeCallbacks(mRunnableStartRecord);
                    } else {
                        handleCaptureVideoStop();
                    }
                }
                // Every release detaches all listeners, including in photo mode, so no control
                // responds again until setListeners runs.
                unsetListeners();
                break;
            default:
                break;
        }

        return false;
    }

    // CUSTOM METHODS
    /**
     * Handle onPause - turn off flash
     */
    public void pauseCamera() {
        // Only the torch is switched off; mFlashMode keeps "on" so resumeCamera can turn it back
        // on.
        if (mFlashMode == "on") {
            turnFlashOff();
        }
    }

    /**
     * Handle onResume - turn on flash
     */
    public void resumeCamera() {
        // Dropping the recorder means the next release counts as a short press until a new
        // recording starts; the progress circle is emptied too.
        mRecorder = null;
        mRecordingProgress.setProgress(0);
        if (mFlashMode == "on") {
            turnFlashOn();
        }
    }

    /**
     * Handler: flash button
     */
    private void onFlashButtonClick() {
        // The stored mode is toggled first so updateFlashIcon shows the new state, while the
        // camera itself changes only on the back device.
        if (mFlashMode == "off") {
            mFlashMode = "on";
            turnFlashOn();
        } else {
            mFlashMode = "off";
            turnFlashOff();
        }
        updateFlashIcon();
    }

    /**
     * Handler: device button
     */
    private void onDeviceButtonClick() {
        ((listener) getActivity()).onAnCameraFragmentDeviceToggle();
    }

    /**
     * Handler: library (choose existing photo) button
     */
    private void onLibraryButtonClick() {
        ((listener) getActivity()).onAnCameraFragmentPickImage();
    }

    /**
     * Handler: repost button
     */
    private void onRepostButtonClick() {
        ((listener) getActivity()).onAnCameraFragmentRepost();
    }

    private void onCameraViewClick() {
        ((listener) getActivity()).onAnCameraFragmentClick();
    }

    /**
     * Handler: capture photo
     */
    private void handleCaptureImage() {
        // A TextureView preview can be read directly as a bitmap; any other preview widget goes
        // through a picture transaction whose result arrives later in the host's saveImage.
        View previewWidget = ((CameraView) mCameraView).getPreviewStrategy().getWidget();
        if (previewWidget instanceof TextureView) {
            TextureView v = (TextureView) ((CameraView) mCameraView).getPreviewStrategy().getWidget();
            Bitmap bitmap = v.getBitmap(v.getWidth(), v.getHeight());
            bitmap = ImageLib.cropFillScreenRatio(bitmap, getActivity());
            // Applies the same MIN_WIDTH and MIN_HEIGHT bounds as saveImage, so both capture paths
            // deliver bitmaps under the same limits.
            bitmap = ImageLib.resizeDownToFit(bitmap, MIN_WIDTH, MIN_HEIGHT);
            ((listener) getActivity()).onAnCameraFragmentImageCapture(bitmap);
        } else {
            // Capture is asynchronous here; the activity is only notified once saveImage posts the
            // processed bitmap.
            PictureTransaction xact = new PictureTransaction(getHost());
            takePicture(xact);
        };
    }

    /**
     * Handler: start recording video
     */
    private void handleCaptureVideoStart() {
        // Cleared before anything else so the first stop, whether from the release or the timer,
        // is accepted.
        mIsCaptureVideoStopped = false;
        setRecorder();
        // A recorder that failed to prepare can't start; its stop then takes a still image.
        try {
            mRecorder.start();
        } catch (IllegalStateException e) {
            Crashlytics.logException(e);
        }
        // The progress circle starts 300 ms in and the auto-stop fires at the full maximum length;
        // handleCaptureVideoStop cancels both if it runs first.
        mHandler.postDelayed(mRunnableStartAnimation, 300);
        mHandler.postDelayed(mRunnableStopRecord, mVideoMaxLength);
    }

    /**
     * Handler: stop recording video
     */
    private void handleCaptureVideoStop() {
        // Pending callbacks are removed first so that a stop caused by the release is not followed
        // by a second stop from the timer.
        mHandler.removeCallbacks(mRunnableStartAnimation);
        mHandler.removeCallbacks(mRunnableStopRecord);

        // Only the first caller gets through, because that caller releases the recorder.
        if (!mIsCaptureVideoStopped) {
            mIsCaptureVideoStopped = true;
            boolean isSuccessful = true;
            try {
                mRecordingAnimation.cancel();
                // MediaRecorder.stop throws a RuntimeException when no valid data was recorded,
                // for example after a very short clip or a failed start; that case becomes a still
                // image below.
                mRecorder.stop();
            } catch(RuntimeException e) {
                isSuccessful = false;
            }
            // The recorder is done with, and the camera is the app's again for the next capture.
            mRecorder.release();
            ((CameraView) mCameraView).getCamera().lock();

            if (isSuccessful) {
                // Same path setRecorder writes to, so each recording overwrites the previous
                // temp.mp4 in the cache directory.
                File dir = getActivity().getCacheDir();
                File file = new File(dir, "temp.mp4");

                ((listener) getActivity()).onAnCameraFragmentVideoCapture(
                    file,
                    VideoLib.createThumbnail(file),
                    mVideoWidth,
                    mVideoHeight
                );
            } else {
                // The camera was relocked above, so the preview can still be captured as a photo.
                handleCaptureImage();
            }
        }
    }

    /**
     * Set CameraFragment's CameraHost
     */
    private void setCameraHost() {
        // The overrides choose the picture size and the video preview size, and turn captured
        // bytes into the bitmap delivered to the activity.
        SimpleCameraHost.Builder builder = new SimpleCameraHost.Builder(new SimpleCameraHost(getActivity()) {
            // Uses getOptimalSize, the smallest supported picture size that meets the minimum
            // bounds.
            public Camera.Size getPictureSize(PictureTransaction xact, Camera.Parameters parameters) {
                return getOptimalSize(parameters);
            }

            // Delegates to getVideoPreviewSize, which prefers the device's own video preview size.
            public Camera.Size getPreferredPreviewSizeForVideo(int displayOrientation, int width, int height, Camera.Parameters parameters, Camera.Size deviceHint) {
                return getVideoPreviewSize(parameters);
            }

            public void saveImage(PictureTransaction xact, byte[] image) {
                Bitmap bitmap = ImageLib.bytesToBitmap(image);
                // Front and back sensors need different orientation fixes before the bitmap is
                // resized to the minimum bounds.
                if (mCamDevice == DeviceMode.FRONT) {
                    bitmap = ImageLib.fixFrontCamOrientation(bitmap);
                } else {
                    bitmap = ImageLib.fixBackCamOrientation(bitmap);
                }

                bitmap = ImageLib.resizeDownToFit(bitmap, MIN_WIDTH, MIN_HEIGHT);
                final Bitmap result = bitmap;

                // deliver the result on the UI thread
                Handler mainHandler = new Handler(getActivity().getMainLooper());
                // A handler on the main looper runs the listener callback on the UI thread
                // whichever thread called saveImage.
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        ((listener) getActivity()).onAnCameraFragmentImageCapture(result);
                    }
                });
            }

            public float maxPictureCleanupHeapUsage() {
                return 0.0f;
            }
        });

        // Both devices get a full-bleed preview; only the front device also asks the builder for
        // the front-facing camera.
        if (mCamDevice == DeviceMode.FRONT) {
            setHost(builder.useFrontFacingCamera(true).useFullBleedPreview(true).build());
        } else {
            setHost(builder.useFullBleedPreview(true).build());
        }
    }

    /**
     * Build media recorder with properties/ desired size
     */
    private void setRecorder() {
        // A new recorder is built for each recording, and handleCaptureVideoStop releases it.
        mRecorder = new MediaRecorder();

        Camera camera = ((CameraView) mCameraView).getCamera();
        Camera.Parameters parameters = camera.getParameters();
        // Video reuses the photo size choice, and the chosen picture size is applied both as the
        // preview size and as the video size.
        Camera.Size desiredSize = getOptimalSize(camera.getParameters());

        // Camera sizes are landscape, so the sides are swapped into portrait order; 640x480
        // becomes 480 wide by 640 high, which updatePreviewLayout reads just below.
        mVideoWidth = desiredSize.height;
        mVideoHeight = desiredSize.width;

        /* Need to manually update preview for camera in order for it to update and set correctly */
        camera.stopPreview();
        parameters.setPreviewSize(desiredSize.width, desiredSize.height);
        updatePreviewLayout(); //layout child based on updated preview sizes
        camera.setParameters(parameters);
        camera.startPreview();
        // Unlocking hands the camera to MediaRecorder; handleCaptureVideoStop locks it again after
        // releasing the recorder.
        camera.unlock();

        mRecorder.setCamera(camera);
        // Stored as a rotation hint in the file; the two devices need different rotations, 270 for
        // front and 90 for back.
        mRecorder.setOrientationHint(mCamDevice == DeviceMode.FRONT ? 270 : 90); /* NEED TO ROTATE VIDEO */
        mRecorder.setAudioSource(MediaRecorder.AudioSource.CAMCORDER);
        mRecorder.setVideoSource(MediaRecorder.VideoSource.DEFAULT);
        // MediaRecorder requires the sources before the output format, and the format before
        // encoders, sizes and file; calling these out of order throws IllegalStateException.
        mRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);

        File dir = getActivity().getCacheDir();
        File file = new File(dir, "temp" + ".mp4");

        mRecorder.setAudioChannels(1);
        mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
        mRecorder.setAudioEncodingBitRate(64 * 1000);
        mRecorder.setAudioSamplingRate(44100); //44.1 kHz
        mRecorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
        mRecorder.setVideoEncodingBitRate(500000);
        mRecorder.setVideoFrameRate(30); //30 fps
        mRecorder.setVideoSize(desiredSize.width, desiredSize.height);
        mRecorder.setOutputFile(file.getAbsolutePath());
        // Matches the auto-stop delay, so the recorder limit and the timer are the same length.
        mRecorder.setMaxDuration(mVideoMaxLength);

        try {
            // A failed prepare is only logged, which leaves a recorder whose start throws, as
            // handled in handleCaptureVideoStart.
            mRecorder.prepare();
        } catch (IllegalStateException e) {
            Crashlytics.logException(e);
        } catch (IOException e) {
            Crashlytics.logException(e);
        }
    }

    /**
     * Flash button visibility/ flash mode
     */
    private void setFlashButton() {
        PackageManager pm = getActivity().getPackageManager();
        boolean hasFlash = pm.hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH);
        mFlashMode = "off";
        // Shown only when the device has a flash and the back camera is in use; each new view
        // starts with the flash off.
        mButtonFlash.setVisibility(hasFlash && mCamDevice == DeviceMode.BACK ? View.VISIBLE : View.GONE);
        updateFlashIcon();
    }

    /**
     * Device button visibility
     */
    private void setDeviceButton() {
        // Hidden with one camera or none, since there is nothing to switch to.
        mButtonDevice.setVisibility(mCamCount > 1 ? View.VISIBLE : View.GONE);
    }

    /**
     * Repost Image
     */
    private void setRepostImage() {
        if (mPost == null) {
            mRepostImage.setVisibility(View.GONE);
        } else {
            mRepostImage.setVisibility(View.VISIBLE);
            // The repost image is loaded at the view's layout width and height and center-cropped
            // to fill it.
            Picasso.with(getActivity())
                .load(mPost.image().link())
                .resize(mRepostImage.getLayoutParams().width, mRepostImage.getLayoutParams().height).centerCrop()
                .into(mRepostImage);
        }
    }

    /**
     * set library button
     */
    private void setLibraryButton() {
        mButtonLibrary.setVisibility(mCanPickFromLibrary ? View.VISIBLE : View.GONE);
    }

    /**
     * Set Listeners
     */
    public void setListeners() {
        // Flash, device, library, repost and preview use clicks, and only the capture button uses
        // touch, so its press and release are handled separately.
        mButtonFlash.setOnClickListener(this);
        mButtonDevice.setOnClickListener(this);
        mButtonLibrary.setOnClickListener(this);
        mButtonCapture.setOnTouchListener(this);
        mRepostImage.setOnClickListener(this);
        mCameraView.setOnClickListener(this);
    }

    /**
     * Unset Listeners
     */
    public void unsetListeners()
    {
        // Mirrors setListeners, nulling every listener so later taps do nothing after a capture
        // release.
        mButtonFlash.setOnClickListener(null);
        mButtonDevice.setOnClickListener(null);
        mButtonLibrary.setOnClickListener(null);
        mButtonCapture.setOnTouchListener(null);
        mRepostImage.setOnClickListener(null);
        mCameraView.setOnClickListener(null);
    }

    /**
     * Turn on flash (works for only on back-facing camera)
     */
    private void turnFlashOn() {
        Camera camera = ((CameraView) mCameraView).getCamera();
        // Torch mode lights continuously rather than firing once per picture; nothing happens on
        // the front device or while no camera is open.
        if (mCamDevice == DeviceMode.BACK && camera != null) {
            Camera.Parameters p = camera.getParameters();
            p.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
            camera.setParameters(p);
        }
    }

    /**
     * Turn off flash (works for only on back-facing camera)
     */
    private void turnFlashOff() {
        Camera camera = ((CameraView) mCameraView).getCamera();
        if (mCamDevice == DeviceMode.BACK && camera != null) {
            Camera.Parameters p = camera.getParameters();
            p.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
            camera.setParameters(p);
        }
    }

    /**
     * Update icon for flash (on flash or off flash)
     */
    private void updateFlashIcon() {
        int resource = mFlashMode == "on" ? R.drawable.button_flash_on : R.drawable.button_flash_off;
        mButtonFlash.setImageResource(resource);
    }

    /**
     * Update layout positioning of preview (to fit cropCenter)
     */
    private void updatePreviewLayout() {
        // Repositions the preview's first child to center-crop: it fills the screen along one axis
        // and is centered, overflowing, along the other.
        View child = ((CameraView) mCameraView).getChildAt(0);

        float rScreen = mScreenH / (float) mScreenW;
        float rVideo = mVideoHeight / (float)mVideoWidth;

        // Screen 1080x1920 (ratio 1.78) with video 480x640 (1.33): the video is wider, so w =
        // 480*1920/640 = 1440 and the child spans from -180 to 1260, overflowing both sides
        // equally.
        if (rVideo < rScreen) {
            int w = mVideoWidth * mScreenH / mVideoHeight;
            child.layout((mScreenW - w) / 2, 0, (mScreenW + w) / 2, mScreenH);
        } else {
            // Otherwise the video is taller than the screen, so it matches the screen width and
            // the overflow is split above and below.
            int h = mVideoHeight * mScreenW / mVideoWidth;
            child.layout(0, (mScreenH - h) / 2, mScreenW, (mScreenH + h) / 2);
        }
    }

    /**
     * Extract screen dimensions
     */
    private void getDisplayMetrics() {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        // The full display size in pixels; updatePreviewLayout divides by these values.
        this.mScreenW = displayMetrics.widthPixels;
        this.mScreenH = displayMetrics.heightPixels;
    }

    /**
     * Get optimal size of camera (for taking photos)
     */
    private Camera.Size getOptimalSize(Camera.Parameters parameters) {
        // Keeps the smallest supported picture size that is at least 568 wide and 320 high in
        // landscape order; from 1920x1080, 640x480 and 320x240 it picks 640x480, and with no
        // qualifying size it returns null.
        Camera.Size desiredSize = null;
        int _bestWidth = Integer.MAX_VALUE;
        int _bestHeight = Integer.MAX_VALUE;
        List<Camera.Size> supportedSizes = parameters.getSupportedPictureSizes();
        for (Camera.Size tempSize : supportedSizes) {
            if (tempSize.width >= MIN_HEIGHT && tempSize.height >= MIN_WIDTH) {
                // A size is taken only if neither side exceeds the current best, so a size smaller
                // on one side but larger on the other never replaces it, and the result can depend
                // on list order.
                if (tempSize.width <= _bestWidth && tempSize.height <= _bestHeight) {
                    _bestWidth = tempSize.width;
                    _bestHeight = tempSize.height;
                    desiredSize = tempSize;
                }
            }
        }
        return desiredSize;
    }

    /**
     * Get optimal size of camera (for video only)
     */
    private Camera.Size getVideoPreviewSize(Camera.Parameters parameters) {
        // Returns null on devices that report no preferred video preview size, hence the fallback
        // to getOptimalSize.
        Camera.Size size = parameters.getPreferredPreviewSizeForVideo();
        if (size == null) {
            size = getOptimalSize(parameters);
        }
        return size;
    }
}
