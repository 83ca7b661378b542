// Stand-in for TouchImageView (not served by any registry): an ImageView that a pinch zooms and a
// drag pans; getZoomedRect tells which part of the image shows, as fractions of its size.
package com.ortiz.touch;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

public class TouchImageView extends ImageView {
    private float mZoom = 1f;
    private float mPanX;
    private float mPanY;
    private float mLastX;
    private float mLastY;
    private final ScaleGestureDetector mScaleDetector;

    public TouchImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mScaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                mZoom = Math.max(1f, Math.min(4f, mZoom * detector.getScaleFactor()));
                update();
                return true;
            }
        });
    }

    /**
     * Handles pinch and drag only; the library's TouchImageView also zooms on a double tap and
     * keeps moving after a fling.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        mScaleDetector.onTouchEvent(event);
        if (event.getActionMasked() == MotionEvent.ACTION_MOVE && !mScaleDetector.isInProgress()) {
            mPanX += event.getX() - mLastX;
            mPanY += event.getY() - mLastY;
            update();
        }
        mLastX = event.getX();
        mLastY = event.getY();
        return true;
    }

    /**
     * The visible part of the drawable, each edge a fraction (0..1) of its width or height.
     */
    public RectF getZoomedRect() {
        Drawable d = getDrawable();
        float dw = d.getIntrinsicWidth();
        float dh = d.getIntrinsicHeight();
        float scale = baseScale() * mZoom;
        float visibleW = Math.min(dw, getWidth() / scale);
        float visibleH = Math.min(dh, getHeight() / scale);
        float left = clamp((dw - visibleW) / 2 - mPanX / scale, 0, dw - visibleW);
        float top = clamp((dh - visibleH) / 2 - mPanY / scale, 0, dh - visibleH);
        return new RectF(left / dw, top / dh, (left + visibleW) / dw, (top + visibleH) / dh);
    }

    private float baseScale() {
        Drawable d = getDrawable();
        return Math.max((float) getWidth() / d.getIntrinsicWidth(), (float) getHeight() / d.getIntrinsicHeight());
    }

    private void update() {
        Drawable d = getDrawable();
        if (d == null || getWidth() == 0) {
            return;
        }
        RectF rect = getZoomedRect();
        float scale = baseScale() * mZoom;
        Matrix matrix = new Matrix();
        matrix.setScale(scale, scale);
        matrix.postTranslate(-rect.left * d.getIntrinsicWidth() * scale, -rect.top * d.getIntrinsicHeight() * scale);
        setScaleType(ScaleType.MATRIX);
        setImageMatrix(matrix);
    }

    private static float clamp(float value, float min, float max) {
        return Math.max(min, Math.min(max, value));
    }
}
