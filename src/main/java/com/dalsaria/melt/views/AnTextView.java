package com.dalsaria.melt.views;

import android.content.Context;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

import com.dalsaria.melt.R;

/**
 * Shows a caption as AnEditText edits it: the text takes the largest size between the caption
 * font sizes at which it fits within its bounds.
 */
public class AnTextView extends TextView {
    private final float mMinTextSize;
    private final float mMaxTextSize;

    public AnTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mMinTextSize = context.getResources().getDimensionPixelSize(R.dimen.caption_min_font_size);
        mMaxTextSize = context.getResources().getDimensionPixelSize(R.dimen.caption_max_font_size);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        fitText();
    }

    @Override
    protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
        super.onTextChanged(text, start, lengthBefore, lengthAfter);
        fitText();
    }

    private void fitText() {
        int width = getWidth() - getPaddingLeft() - getPaddingRight();
        int height = getHeight() - getPaddingTop() - getPaddingBottom();
        if (width <= 0 || height <= 0 || mMaxTextSize <= 0) {
            return;
        }
        TextPaint paint = new TextPaint(getPaint());
        float size = mMaxTextSize;
        while (size > mMinTextSize) {
            paint.setTextSize(size);
            StaticLayout layout = new StaticLayout(getText(), paint, width, Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, true);
            if (layout.getHeight() <= height) {
                break;
            }
            size -= 1;
        }
        if (size != getTextSize()) {
            setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
        }
    }
}
