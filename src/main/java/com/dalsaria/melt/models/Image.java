package com.dalsaria.melt.models;

import android.graphics.Bitmap;

import com.dalsaria.melt.objects.AnJSONObject;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * This class is for getting image object client side
 */
public class Image extends AnObject {
    public Image(String jsonString) {
        super(jsonString);
    }

    public Image(JSONObject jsonObject) {
        super(jsonObject);
    }

    public Image(AnJSONObject jsonObject) {
        super(jsonObject);
    }

    // Holds only the bitmap's dimensions
    public Image(Bitmap inImage) {
        // Only width and height are set. link, thumbnail, video and frames are absent.
        super(new JSONObject());
        mData.put("width", inImage.getWidth());
        mData.put("height", inImage.getHeight());
    }

    public String link() {
        return mData.getString("link");
    }

    public String thumbnail() {
        return mData.getString("thumbnail");
    }

    public String video() {
        return mData.getString("video");
    }

    public int width() {
        return mData.getInt("width");
    }

    public int height() {
        return mData.getInt("height");
    }

    public ArrayList<String> frames() {
        return mData.getStrings("frames");
    }

    public boolean hasFrames() {
        return !mData.isNull("frames");
    }

    public boolean hasVideo() {
        return !mData.isNull("video");
    }

    /**
     * The idea of this is to check if it would look good in fullscreen
     */
    public boolean canDisplayAsFullscreen(int inScreenWidth, int inScreenHeight) {
        // Videos always qualify. Images qualify only when their aspect ratio is within 10% of the
        // screen's.
        if(hasVideo()) {
            return true;
        } else {
            double imageRatio = (double)height() / (double)width();
            double screenRatio = (double)inScreenHeight / (double)inScreenWidth;
            // E.g. 1080x1920 screen against a 720x1280 image gives 1.0, which qualifies. A
            // 1000x1000 image gives about 1.78, which does not.
            double ratio = screenRatio / imageRatio;

            if (ratio > 0.9 && ratio < 1.1) {
                return true;
            } else {
                return false;
            }
        }
    }

    /**
     * Returns what width would be for this image fitted in size
     */
    public int widthFittedInSize(int inWidth, int inHeight) {
        // Divides by the larger scale, so the result fits both bounds and keeps the aspect ratio.
        // The int cast truncates.
        double ratio = getRatioToFitImageSize(inWidth, inHeight);

        // Return width
        return (int) ((double)width() / ratio);
    }

    /**
     * Returns what height would be for this image fitted in size
     */
    public int heightFittedInSize(int inWidth, int inHeight) {
        double ratio = getRatioToFitImageSize(inWidth, inHeight);

        // Return height
        return (int) ((double)height() / ratio);
    }

    /**
     * The larger of the two scales, e.g. 2000x1000 into 500x500 gives 4, fitting to 500x250.
     * Smaller images are scaled up the same way: 100x50 gives 0.2.
     */
    private double getRatioToFitImageSize(int inWidth, int inHeight) {
        double ratioW = (double)width() / (double)inWidth;
        double ratioH = (double)height() / (double)inHeight;

        return (ratioW > ratioH)? ratioW : ratioH;
    }
}
