/*
 * A FrameLayout that inflates a layout holding an AnImageView and an AnVideoView and listens to
 * both. A spinner shows until the image loads, or, for an Image with video, until the video loads
 * or fails. Events are passed on to its own listener if that listener implements the nested
 * interface. A loaded video plays only if autoPlay is set and the view is in view; when playback
 * starts, the image view is hidden.
 */
package com.dalsaria.melt.views;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import com.dalsaria.melt.R;
import com.dalsaria.melt.libs.LoadingLib;
import com.dalsaria.melt.models.Image;

import java.io.File;

/**
 * shows an image and, when there is one, plays its video over it
 */

public class AnMediaView extends FrameLayout implements AnImageView.listener, AnVideoView.listener
{
    /**
     * Copied into the video view when a video is set, so it must be set beforehand.
     */
    public boolean autoLoop;

    public boolean autoPlay;

    /**
     * Any object; it receives events only if it implements AnMediaView.listener.
     */
    public Object listener;

    private AnImageView mImageView;

    private AnVideoView mVideoView;

    private Activity mActivity;

    private Image mImage;

    /**
     * Cleared by stopPlayback; a video that finishes loading while this is false waits for
     * startPlayback.
     */
    private boolean mIsInView = true;

    /**
     * Guards playback calls made before the video is ready.
     */
    private boolean mIsVideoLoaded = false;

    public AnMediaView(Context context, AttributeSet attrs) {
        super(context, attrs);

        autoLoop = true;
        autoPlay = true;

        LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.view_an_media, this);
    }

    @Override
    public void onAnImageViewLoaded()
    {
        // For an Image with video, the spinner stays up until the video reports loaded or failed.
        if (mImage != null && !mImage.hasVideo()) {
            LoadingLib.hideSpinner(this);
            if (listener instanceof AnMediaView.listener) {
                ((AnMediaView.listener)listener).onAnMediaViewImageLoaded();
            }
        }
    }

    @Override
    public void onAnVideoViewLoaded()
    {
        LoadingLib.hideSpinner(this);
        mIsVideoLoaded = true;

        if (listener instanceof AnMediaView.listener) {
            ((AnMediaView.listener)listener).onAnMediaViewVideoLoaded();
        }

        // Example: after stopPlayback, a later load does not start playing until startPlayback is
        // called.
        if (autoPlay && mIsInView) {
            startPlayback();
        }
    }

    @Override
    public void onAnVideoViewPlayCompleted()
    {
        if (listener instanceof AnMediaView.listener) {
            ((AnMediaView.listener)listener).onAnMediaViewVideoPlayCompleted();
        }
    }

    @Override
    public void onAnVideoViewLoadFailure()
    {
        LoadingLib.hideSpinner(this);
    }

    public void setImage(Activity activity, Image image)
    {
        mActivity = activity;
        mImage = image;

        mImageView = (AnImageView)findViewById(R.id.image);
        // The spinner is shown before any load starts, so a synchronous callback can still hide
        // it.
        LoadingLib.showSpinner(this);
        mImageView.setImage(mActivity, this, mImage);

        if (mImage.hasVideo()) {
            mVideoView = (AnVideoView)findViewById(R.id.video);
            mVideoView.autoLoop = autoLoop;
            mVideoView.setVideo(mActivity, this, mImage);
        }
    }

    public void setBitmap(Activity activity, Bitmap bitmap)
    {
        mActivity = activity;

        mImageView = (AnImageView)findViewById(R.id.image);
        mImageView.setBitmap(mActivity, this, bitmap);
    }

    public void setVideo(Activity activity, File video, Bitmap bitmap, int width, int height)
    {
        mActivity = activity;

        mImageView = (AnImageView)findViewById(R.id.image);
        // The preview bitmap for a local video always uses crop scaling.
        mImageView.enforceFullscreen = true;
        mImageView.setBitmap(mActivity, this, bitmap);

        mVideoView = (AnVideoView)findViewById(R.id.video);
        mVideoView.autoLoop = autoLoop;
        mVideoView.setFile(mActivity, this, video, width, height);
    }

    public void startPlayback()
    {
        mIsInView = true;
        autoPlay = true;

        // Before the video has loaded, this only records the flags; onAnVideoViewLoaded then
        // starts playback.
        if (mVideoView != null && mIsVideoLoaded) {
            mVideoView.startVideoPlayback();
            // The image is hidden only once the video is playing over it.
            mImageView.setVisibility(View.GONE);
        }
    }

    public void stopPlayback()
    {
        mIsInView = false;

        if (mVideoView != null && mIsVideoLoaded) {
            mVideoView.stopVideoPlayback();
        }
    }

    public void cancel()
    {
        // Uses mImageView, so one of the set methods must have run before this.
        mImageView.cancel();
        // Clears the shown bitmap as well as the pending requests.
        mImageView.setImageBitmap(null);
        mImageView = null;

        if (mVideoView != null) {
            mVideoView.cancel();
            mVideoView = null;
        }
    }

    public interface listener {
        void onAnMediaViewImageLoaded();
        void onAnMediaViewVideoLoaded();
        void onAnMediaViewVideoPlayCompleted();
    }
}
