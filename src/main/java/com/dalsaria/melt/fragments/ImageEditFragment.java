/*
 * Shows a bitmap in a square, zoomable TouchImageView as wide as the screen. On Done, it crops the
 * bitmap to the region currently visible and hands the crop to the activity. mBitmap must be set
 * before onActivityCreated, and the hosting activity must implement listener, which also receives
 * the back tap.
 */
package com.dalsaria.melt.fragments;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.dalsaria.melt.R;
import com.ortiz.touch.TouchImageView;

public class ImageEditFragment extends AnFragment implements View.OnClickListener {

    private static final int IMAGE_MIN_WIDTH = 320;
    /**
     * Assigned by the caller before the view is set up; setImageView reads it.
     */
    public Bitmap mBitmap;

    public interface listener {
        public void onImageEditFragmentDoneClick(Bitmap processedBitmap);
        public void onImageEditFragmentBackClick();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_image_edit, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setImageView();
        addButtonListeners();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.button_done:
                handleDoneButtonClick();
                break;

            case R.id.button_back:
                ((listener)getActivity()).onImageEditFragmentBackClick();
                break;
        }
    }

    /**
     * getZoomedRect gives the visible area as fractions of the image, which are scaled here to
     * pixels of the drawable's bitmap. For example, a 1200x900 bitmap with a rect of left 0.25,
     * top 0, width 0.5 and height 1 gives x=300, y=0 and a 600x900 crop.
     */
    public void handleDoneButtonClick() {
        TouchImageView image = (TouchImageView) getView().findViewById(R.id.image);
        Bitmap globalBitmap = ((BitmapDrawable) image.getDrawable()).getBitmap();
        int imageWidth = globalBitmap.getWidth();
        int imageHeight = globalBitmap.getHeight();
        int x = (int) (image.getZoomedRect().left * imageWidth);
        int y = (int) (image.getZoomedRect().top * imageHeight);
        int width = (int) (image.getZoomedRect().width() * imageWidth);
        int height = (int) (image.getZoomedRect().height() * imageHeight);
        Bitmap processedBitmap = Bitmap.createBitmap(globalBitmap, x, y, width, height);
        ((listener)getActivity()).onImageEditFragmentDoneClick(processedBitmap);
    }

    private void setImageView() {
        DisplayMetrics metrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
        TouchImageView imageView = (TouchImageView) getView().findViewById(R.id.image);
        imageView.setImageBitmap(mBitmap);
        // Both sides are set to the screen width, so the view is square and CENTER_CROP fills it.
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        imageView.getLayoutParams().width = metrics.widthPixels;
        imageView.getLayoutParams().height = metrics.widthPixels;
    }

    public void addButtonListeners() {
        ImageButton done = (ImageButton) getView().findViewById(R.id.button_done);
        ImageButton back = (ImageButton) getView().findViewById(R.id.button_back);
        done.setOnClickListener(this);
        back.setOnClickListener(this);
    }
}
