/*
 * An ImageView that shows a remote Image and, when the Image lists frames, replaces it with a
 * looping animation built from them. setImage and setBitmap first work out a target size from the
 * layout params or the display, then choose crop or fit scaling from it. The main bitmap comes
 * from MediaLoaderService; the frames are loaded through Picasso at the same target size. Each
 * frame is stored by its index, and the animation starts once all of them have arrived. The
 * listener is notified only if it implements the nested interface, and cancel stops both kinds of
 * request.
 */
package com.dalsaria.melt.views;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.dalsaria.melt.models.Image;
import com.dalsaria.melt.services.MediaLoaderService;
import com.dalsaria.melt.services.MediaLoaderServiceProcess;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;
import com.squareup.picasso.Target;

import java.util.ArrayList;

/**
 * loads a remote image; when the image has frames, plays them as an animation
 */

public class AnImageView extends ImageView
{
    /**
     * When true, crop scaling is used whatever the Image reports; it must be set before setImage
     * or setBitmap, because that is where the scale type is chosen.
     */
    public boolean enforceFullscreen;

    private Activity mActivity;

    /**
     * Any object; it is notified only if it implements AnImageView.listener.
     */
    private Object mListener;

    private Image mImage;

    /**
     * Target size in pixels, used for the scale choice and for resizing each frame.
     */
    private int mX;

    private int mY;

    /**
     * Kept so each Target stays reachable until its callback runs, and so cancel can reach each
     * one.
     */
    private Target[] mTargets;

    /**
     * Indexed by frame position, so frames that arrive out of order still play in order.
     */
    private Bitmap[] mBitmaps;

    private int mLoaded;

    public AnImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setImage(Activity activity, Object listener, Image image)
    {
        mActivity   = activity;
        mListener   = listener;
        mImage      = image;

        // Must run before setScaleType, which reads mX and mY.
        getDisplayMetrics();
        setScaleType(image);
        loadImage();
    }

    public void setBitmap(Activity activity, Object listener, Bitmap bitmap)
    {
        mActivity   = activity;
        mListener   = listener;

        getDisplayMetrics();
        // Wrapped in an Image so the same fullscreen test chooses the scale type.
        setScaleType(new Image(bitmap));
        setImageBitmap(bitmap);
        // Nothing is loaded remotely, so the listener is notified at once.
        fireLoaded();
    }

    public void cancel()
    {
        // Nothing is cancelled unless an Image was set.
        if (mImage != null) {
            MediaLoaderService.cancelImage(mImage);
            if (mTargets != null) {
                int l = mTargets.length;
                for (int i = 0; i < l; i += 1) {
                    Picasso.with(mActivity).cancelRequest(mTargets[i]);
                }
            }
        }
    }

    private void loadImage()
    {
        MediaLoaderService.loadImage(mActivity, mImage, new MediaLoaderServiceProcess.CallbackHandler() {
            @Override
            public void onImageSuccess(Bitmap bitmap) {
                loadImageSuccess(bitmap);
            }

            @Override
            public void onFailure() {
                loadImageFailure();
            }
        });
    }

    private void loadImageSuccess(Bitmap bitmap)
    {
        // The still image shows while any frames load.
        setImageBitmap(bitmap);
        if (mImage.hasFrames()) {
            loadImageFrames();
        } else {
            fireLoaded();
        }
    }

    /**
     * A failed load leaves the view as it was and does not notify the listener.
     */
    private void loadImageFailure()
    {
    }

    private void loadImageFrames()
    {
        ArrayList<String> links = mImage.frames();

        int length = links.size();

        // Counter and arrays are reset for this Image's frame list.
        mLoaded = 0;
        mBitmaps = new Bitmap[length];
        mTargets = new Target[length];
        for (int i = 0; i < length; i += 1) {
            // Final copy so each Target writes into its own slot.
            final int index = i;

            Target target = new Target() {
                @Override
                public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                    loadedImageFrames(index, bitmap);
                }

                @Override
                public void onBitmapFailed(Drawable errorDrawable) {
                    // The animation can't be built, so the still image stays as the one loaded.
                    fireLoaded();
                }

                @Override
                public void onPrepareLoad(Drawable placeHolderDrawable) { }
            };

            mTargets[i] = target;

            RequestCreator req = Picasso.with(mActivity)
                .load(links.get(i))
                .resize(mX, mY);

            // The same crop-or-fit choice as setScaleType, so frames are framed like the still
            // image.
            if (enforceFullscreen || mImage.canDisplayAsFullscreen(mX, mY)) {
                req = req.centerCrop();
            } else {
                req = req.centerInside();
            }
            req.into(target);
         }
    }

    private void loadedImageFrames(int index, Bitmap bitmap)
    {
        mBitmaps[index] = bitmap;
        mLoaded += 1;

        int length = mImage.frames().size();
        // Compared with the full frame count, so the animation is built only once every frame is
        // stored.
        if (mLoaded == length) {
            final AnimationDrawable animation = new AnimationDrawable();
            // Loops forever.
            animation.setOneShot(false);

            // the last frame is held longer than the others
            for (int i = 0; i < length; i += 1) {
                BitmapDrawable frame = new BitmapDrawable(mActivity.getResources(), mBitmaps[i]);
                // Example: with 4 frames the durations are 125, 125, 125 and 325 ms, so one cycle
                // lasts 700 ms.
                animation.addFrame(frame, i < length - 1 ? 125 : 325);
            }
            setImageDrawable(animation);
            animation.start();
            fireLoaded();
        }
    }

    private void fireLoaded()
    {
        // Listeners that do not implement the interface are skipped silently.
        if (mListener instanceof AnImageView.listener) {
            ((AnImageView.listener)mListener).onAnImageViewLoaded();
        }
    }

    private void getDisplayMetrics()
    {
        ViewGroup.LayoutParams params = getLayoutParams();

        // Missing params or non-positive sizes, such as the MATCH_PARENT and WRAP_CONTENT
        // constants, fall back to the full display size.
        if (params == null || params.width <= 0 || params.height <= 0) {
            DisplayMetrics metrics = new DisplayMetrics();
            mActivity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
            mX = metrics.widthPixels;
            mY = metrics.heightPixels;
        } else {
            mX = params.width;
            mY = params.height;
        }
    }

    private void setScaleType(Image image)
    {
        // Crop fills the target; fit-center shows the whole image.
        setScaleType((enforceFullscreen || image.canDisplayAsFullscreen(mX, mY))
            ? ImageView.ScaleType.CENTER_CROP
            : ImageView.ScaleType.FIT_CENTER);
    }

    public interface listener {
        void onAnImageViewLoaded();
    }
}
