/*
 * A VideoView that sizes and positions itself to cover the screen or its layout size while keeping
 * the video's aspect ratio. setVideo and setFile first read the status bar height and the screen
 * size and compute the size and offset; onMeasure then applies them. A video comes from
 * MediaLoaderService or a local file and is checked for playability. When prepared, playback
 * starts and is polled until its position advances; then it is paused, rewound and reported as
 * loaded. On completion it restarts after a delay unless stopped, or reports completion. The
 * listener is cast directly, so it must implement AnVideoView.listener.
 */
package com.dalsaria.melt.views;

import android.app.Activity;
import android.content.Context;
import android.media.MediaPlayer;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.ViewGroup;
import android.widget.VideoView;

import com.dalsaria.melt.models.Image;
import com.dalsaria.melt.services.MediaLoaderService;
import com.dalsaria.melt.services.MediaLoaderServiceProcess;
import com.crashlytics.android.Crashlytics;

import java.io.File;
import java.io.IOException;

/**
 * loads the given local or remote video, and notifies the given listener
 * once it has started playing
 */

public class AnVideoView extends VideoView
{
    /**
     * Read at each completion, so a change takes effect on the next loop.
     */
    public boolean autoLoop;

    private Activity mActivity;

    private Image mImage;

    private Object mListener;

    /**
     * Created once and reused for every poll; cancel removes any pending post.
     */
    private Runnable mMonitorStartedRunnable;

    /**
     * Set by stopVideoPlayback so a delayed loop restart does not resume a paused video.
     */
    private boolean mIsStopped = false;

    /**
     * Bound to the looper of the thread that creates the view, so posted work runs on that thread.
     */
    private Handler mHandler = new Handler();

    /**
     * Offset and size from getMeasuredDimension, applied in onMeasure.
     */
    private int mX;

    private int mY;

    private int mWidth;

    private int mHeight;

    private int mScreenW;

    private int mScreenH;

    private int mStatusH;

    private int mVideoW;

    private int mVideoH;

    public AnVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // The measure specs are ignored; the computed cover size replaces them, and it is zero
        // until a video is set.
        setMeasuredDimension(mWidth, mHeight);
        // Negative offsets move the view past the parent's edge so its centre lines up.
        setX(mX);
        setY(mY);
    }

    public void setVideo(Activity activity, Object listener, Image image)
    {
        mActivity = activity;
        mListener = listener;
        mImage  = image;

        // Source size taken from the model, used only for the aspect ratio.
        mVideoW = image.width();
        mVideoH = image.height();

        // Order matters: the status bar height and the screen size feed getMeasuredDimension.
        getStatusBarHeight();
        getDisplayMetrics();
        getMeasuredDimension();
        loadVideo();
    }

    public void setFile(Activity activity, Object listener, File video, int localW, int localH)
    {
        mActivity = activity;
        mListener = listener;

        mVideoW = localW;
        mVideoH = localH;

        getStatusBarHeight();
        getDisplayMetrics();
        getMeasuredDimension();
        // A local file needs no download and goes straight to setup.
        handleLoadSuccess(video);
    }

    public void startVideoPlayback()
    {
        // Clears the stop flag so looping resumes.
        mIsStopped = false;
        start();
    }

    public void stopVideoPlayback()
    {
        mIsStopped = true;
        pause();
    }

    public void cancel()
    {
        if (mImage != null) {
            // Stops the service download for this Image; a file set through setFile has nothing to
            // cancel.
            MediaLoaderService.cancelVideo(mActivity, mImage);
        }
        if (mMonitorStartedRunnable != null) {
            mHandler.removeCallbacks(mMonitorStartedRunnable);
        }
    }

    private void loadVideo()
    {
        MediaLoaderService.loadVideo(mActivity, mImage, new MediaLoaderServiceProcess.CallbackHandler() {
            @Override
            public void onVideoSuccess(File file) {
                handleLoadSuccess(file);
            }

            @Override
            public void onFailure() {
                handleLoadFailure();
            }
        });
    }

    private void handleLoadSuccess(File file)
    {
        // Unplayable files are reported as load failures and get no player listeners.
        if (!isFilePlayable(file)) {
            ((AnVideoView.listener)mListener).onAnVideoViewLoadFailure();
        } else {
            setVideoPath(file.getAbsolutePath());
            requestFocus();
            setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    // Playback must run so the position advances; monitorStarted pauses it again.
                    start();
                    monitorStarted();
                }
            });

            setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    if (autoLoop) {
                        // Restarts after 200 ms; mIsStopped is checked when the restart runs, not
                        // when it is posted.
                        mHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (!mIsStopped) {
                                    start();
                                }
                            }
                        }, 200);
                    } else {
                        ((AnVideoView.listener)mListener).onAnVideoViewPlayCompleted();
                    }
                }
            });
        }
    }

    private void handleLoadFailure()
    {
        ((AnVideoView.listener)mListener).onAnVideoViewLoadFailure();
    }

    private void getStatusBarHeight()
    {
        // Looks up the platform status bar dimension by name; a lookup that finds nothing gives 0.
        int resourceId = mActivity
            .getResources()
            .getIdentifier("status_bar_height", "dimen", "android");

        mStatusH = resourceId > 0
            ? mActivity.getResources().getDimensionPixelSize(resourceId)
            : 0;
    }

    private void getDisplayMetrics()
    {
        ViewGroup.LayoutParams params = getLayoutParams();

        // Same fallback as AnImageView: non-positive or missing params use the display size.
        if (params == null || params.width <= 0 || params.height <= 0) {
            DisplayMetrics metrics = new DisplayMetrics();
            mActivity.getWindowManager().getDefaultDisplay().getMetrics(metrics);

            mScreenW = metrics.widthPixels;
            mScreenH = metrics.heightPixels;
        } else {
            mScreenW = params.width;
            mScreenH = params.height;
        }
    }

    // scales the video to cover the screen and centers it
    private void getMeasuredDimension()
    {
        // Example: on a 1080x1920 screen, a 1280x720 video has ratio 1.78, above 0.5625, so it
        // becomes 3413x1920 at x -1166. A 480x960 video has ratio 0.5, so it becomes 1080x2160,
        // centred vertically after the status bar height is subtracted.
        float screenR = (float)mScreenW / mScreenH;
        float videoR = (float)mVideoW / mVideoH;

        if (videoR < screenR) {
            mWidth = mScreenW;
            mHeight = (int)(mScreenW / videoR);
            mX = 0;
            mY = (mScreenH - mStatusH - mHeight) / 2;
        } else {
            mWidth = (int)(mScreenH * videoR);
            mHeight = mScreenH;
            mX = (mScreenW - mWidth) / 2;
            mY = 0;
        }
    }

    // polls until playback has actually advanced, then rewinds and reports loaded
    private void monitorStarted()
    {
        if (mMonitorStartedRunnable == null) {
            mMonitorStartedRunnable = new Runnable() {
                @Override
                public void run() {
                    // A position above zero shows that frames are really being decoded.
                    int progress = getCurrentPosition();
                    if (progress > 0) {
                        pause();
                        // Leaves the video paused at its start, ready for startVideoPlayback.
                        seekTo(0);
                        ((AnVideoView.listener)mListener).onAnVideoViewLoaded();
                    } else {
                        // Re-posts itself every 50 ms for as long as the position stays at zero.
                        monitorStarted();
                    }
                }
            };
        }
        mHandler.postDelayed(mMonitorStartedRunnable, 50);
    }

    private boolean isFilePlayable(File file)
    {
        // A throwaway player only checks that the data source can be set; it does not prepare or
        // decode the file.
        MediaPlayer mp = new MediaPlayer();

        try {
            mp.setDataSource(file.getAbsolutePath());
        } catch (IllegalArgumentException e) {
            Crashlytics.logException(e);
            return false;
        } catch (SecurityException e) {
            Crashlytics.logException(e);
            return false;
        } catch (IllegalStateException e) {
            Crashlytics.logException(e);
            return false;
        } catch (IOException e) {
            Crashlytics.logException(e);
            return false;
        } finally {
            // Released on every path, including the early returns.
            mp.release();
        }
        return true;
    }

    public interface listener {
        void onAnVideoViewLoaded();
        void onAnVideoViewPlayCompleted();
        void onAnVideoViewLoadFailure();
    }
}
