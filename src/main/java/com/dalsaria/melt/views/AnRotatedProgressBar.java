package com.dalsaria.melt.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.ProgressBar;

/**
 * The recording ring around the capture button: a circle filled clockwise from 12 o'clock as the
 * progress (0 to max) grows.
 */
public class AnRotatedProgressBar extends ProgressBar {
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF mBounds = new RectF();

    public AnRotatedProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs, android.R.attr.progressBarStyleHorizontal);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setColor(0xffff4040);
        mPaint.setStrokeWidth(8 * context.getResources().getDisplayMetrics().density);
    }

    @Override
    protected synchronized void onDraw(Canvas canvas) {
        float inset = mPaint.getStrokeWidth() / 2;
        mBounds.set(inset, inset, getWidth() - inset, getHeight() - inset);
        canvas.drawArc(mBounds, -90, 360f * getProgress() / getMax(), false, mPaint);
    }
}
