package com.dalsaria.melt.libs;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.util.DisplayMetrics;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Bitmap decoding, cropping, scaling, rotating and JPEG encoding.
 */
public class ImageLib {

    /**
     * Decodes a picked image, subsampled while the result stays at least minWidth by minHeight.
     */
    public static Bitmap fileToBitmap(Context context, Uri uri, int minWidth, int minHeight) throws FileNotFoundException {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        decode(context.getContentResolver().openInputStream(uri), options);
        options.inSampleSize = sampleSize(options, minWidth, minHeight);
        options.inJustDecodeBounds = false;
        return decode(context.getContentResolver().openInputStream(uri), options);
    }

    /**
     * As above for a file path; null when the file can't be decoded.
     */
    public static Bitmap fileToBitmap(String path, int minWidth, int minHeight) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        options.inSampleSize = sampleSize(options, minWidth, minHeight);
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(path, options);
    }

    private static Bitmap decode(InputStream stream, BitmapFactory.Options options) {
        try {
            return BitmapFactory.decodeStream(stream, null, options);
        } finally {
            try {
                stream.close();
            } catch (IOException e) {
                // Nothing more to read.
            }
        }
    }

    private static int sampleSize(BitmapFactory.Options options, int minWidth, int minHeight) {
        int sampleSize = 1;
        while (options.outWidth / (sampleSize * 2) >= minWidth && options.outHeight / (sampleSize * 2) >= minHeight) {
            sampleSize *= 2;
        }
        return sampleSize;
    }

    public static Bitmap bytesToBitmap(byte[] bytes) {
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
    }

    /**
     * JPEG at the given quality (0 to 100).
     */
    public static byte[] bitmapToBytes(Bitmap bitmap, int quality) {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, quality, stream);
        return stream.toByteArray();
    }

    /**
     * Scales down, keeping the aspect ratio, to fit within maxWidth by maxHeight. Never scales up.
     */
    public static Bitmap resizeDownToFit(Bitmap bitmap, int maxWidth, int maxHeight) {
        float scale = Math.min((float) maxWidth / bitmap.getWidth(), (float) maxHeight / bitmap.getHeight());
        if (scale >= 1) {
            return bitmap;
        }
        return resize(bitmap, Math.round(bitmap.getWidth() * scale), Math.round(bitmap.getHeight() * scale));
    }

    public static Bitmap resize(Bitmap bitmap, int width, int height) {
        return Bitmap.createScaledBitmap(bitmap, width, height, true);
    }

    /**
     * The centred square.
     */
    public static Bitmap crop(Bitmap bitmap) {
        int size = Math.min(bitmap.getWidth(), bitmap.getHeight());
        return Bitmap.createBitmap(bitmap, (bitmap.getWidth() - size) / 2, (bitmap.getHeight() - size) / 2, size, size);
    }

    /**
     * The centred part with the screen's aspect ratio.
     */
    public static Bitmap cropFillScreenRatio(Bitmap bitmap, Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        float ratio = (float) metrics.widthPixels / metrics.heightPixels;
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        if ((float) width / height > ratio) {
            width = Math.round(height * ratio);
        } else {
            height = Math.round(width / ratio);
        }
        return Bitmap.createBitmap(bitmap, (bitmap.getWidth() - width) / 2, (bitmap.getHeight() - height) / 2, width, height);
    }

    /**
     * Turns the front sensor's landscape still upright, mirrored as the preview shows it.
     */
    public static Bitmap fixFrontCamOrientation(Bitmap bitmap) {
        Matrix matrix = new Matrix();
        matrix.postRotate(270);
        matrix.postScale(-1, 1);
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    /**
     * Turns the back sensor's landscape still upright.
     */
    public static Bitmap fixBackCamOrientation(Bitmap bitmap) {
        Matrix matrix = new Matrix();
        matrix.postRotate(90);
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }
}
