/*
 * An EditText that keeps its text size as large as will fit its box, searching between the caption
 * min and max font-size dimensions. onLayout records the bounds and works out the width and height
 * inside the compound padding; on the first layout it attaches a TextWatcher and sizes the
 * existing text. Each edit is snapshotted before the change, resized during the change, and
 * checked afterwards. If an edit did not shorten the text, and the text fills the height even at
 * the minimum size, the edit is reverted and the cursor is put back.
 */
package com.dalsaria.melt.views;

import android.content.Context;
import android.text.Editable;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.widget.EditText;

import com.dalsaria.melt.R;

/**
 * auto resizes its text size to fit within its bounds
 */

public class AnEditText extends EditText
{
    /**
     * Becomes true after the first onLayout, so the watcher is attached and the initial sizing
     * runs only once.
     */
    private boolean mHasLayout = false;

    /**
     * Set when an edit is reverted; the reverting setText fires the watcher again, and this flag
     * makes that nested after-callback skip the check once and clear itself.
     */
    private boolean mAtTextLimit = false;

    /**
     * Size and layout height from the last successful resize; an empty text or a zero box leaves
     * both unchanged.
     */
    private float mTextSize = 0f;

    private float mTextHeight = 0f;

    /**
     * Space inside the compound padding, recomputed at every layout; resizeText does nothing while
     * either is zero or negative.
     */
    private int mMaxTextHeight = 0;

    private int mMaxTextWidth = 0;

    private float mMaxTextSize = 0f;

    private float mMinTextSize = 0f;

    /**
     * The same spacing values are used for measuring and for display, so the measured height
     * matches what is drawn.
     */
    private float mSpacingMult = 1.0f;

    private float mSpacingAdd = 0.0f;

    /**
     * Snapshot from beforeTextChanged, used to undo an edit that overflows.
     */
    private String mTextBeforeChange = "";

    private int mCursorBeforeChange = 0;

    private int mLeft = 0;

    private int mTop = 0;

    private int mRight = 0;

    private int mBottom = 0;

    public AnEditText(Context context) {
        this(context, null);
    }

    public AnEditText(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AnEditText(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);

        // Both limits are read as pixel sizes, so the search and setTextSize both work in pixels.
        mMinTextSize = context.getResources().getDimensionPixelSize(R.dimen.caption_min_font_size);
        mMaxTextSize = context.getResources().getDimensionPixelSize(R.dimen.caption_max_font_size);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b)
    {
        mLeft   = l;
        mTop    = t;
        mRight  = r;
        mBottom = b;

        // Bounds are measured before initText so the initial sizing has a real box to fit.
        mMaxTextWidth = getTextMaxWidth();
        mMaxTextHeight = getTextMaxHeight();

        if (!mHasLayout) {
            addTextWatcher();
            initText();
        }

        super.onLayout(changed, l, t, r, b);

        mHasLayout = true;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // Enter key events are consumed and never reach the EditText, so a key press inserts no
        // line break.
        return (keyCode == KeyEvent.KEYCODE_ENTER)
            ? true
            : super.onKeyDown(keyCode, event);
    }

    private void initText()
    {
        // Runs the three watcher steps in order on the current text, as an edit would.
        String text = getText().toString();

        beforeTextWatcherChanged(text);
        onTextWatcherChanged(text);
        afterTextWatcherChanged(text);
    }

    private void resizeText(String text, int maxWidth, int maxHeight)
    {
        // Empty text or an unmeasured box leaves the current size as it is.
        if (text == null || text.length() == 0 || maxHeight <= 0 || maxWidth <= 0) {
            return;
        }
        // Trailing spaces become non-breaking spaces, so they are measured as ordinary characters
        // and not as a break point at the line end.
        text = replaceTrailingSpace(text);

        TextPaint textPaint = getPaint();

        // Example: with a range of 10 to 50, the first probe is 30; if it fits, lo becomes 30 and
        // the next probe is 40. The loop stops once the gap is under one pixel.
        float hi = mMaxTextSize;
        float lo = mMinTextSize;

        // binary search for the largest size whose text still fits the height
        while(hi - lo >= 1) {
            float size = (hi+lo)/2;
            int h = getTextHeight(text, textPaint, maxWidth, size);
            if (h > maxHeight) {
                hi = size;
            } else {
                lo = size;
            }
        }

        // Use lo so that we undershoot rather than overshoot
        mTextHeight = getTextHeight(text, textPaint, maxWidth, lo);
        // If even the minimum size overflows, lo never moves, so the size stays at the minimum and
        // mTextHeight exceeds the box.
        mTextSize = lo;

        // Set in pixels to match the search.
        setTextSize(TypedValue.COMPLEX_UNIT_PX, mTextSize);
        setLineSpacing(mSpacingAdd, mSpacingMult);
    }

    private int getTextHeight(CharSequence source, TextPaint paint, int width,
                              float textSize) {
        // Probing uses a copy so the view's own paint keeps its size during the search.
        TextPaint paintCopy = new TextPaint(paint);
        paintCopy.setTextSize(textSize);
        // Wraps the text at the available width with the view's line spacing; the resulting height
        // is what the search compares with the box.
        StaticLayout layout = new StaticLayout(source, paintCopy, width, Layout.Alignment.ALIGN_CENTER, mSpacingMult, mSpacingAdd, true);

        return layout.getHeight();
    }

    private void addTextWatcher()
    {
        addTextChangedListener(new TextWatcher()
        {
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {
                beforeTextWatcherChanged(s.toString());
            }

            public void onTextChanged(CharSequence s, int start, int before, int after)
            {
                onTextWatcherChanged(s.toString());
            }

            public void afterTextChanged(Editable s)
            {
                afterTextWatcherChanged(s.toString());
            }
        });
    }

    private void beforeTextWatcherChanged(String s)
    {
        // The cursor is saved too, so a reverted edit can restore it.
        mTextBeforeChange = s;
        mCursorBeforeChange = getSelectionStart();
    }

    private void onTextWatcherChanged(String s)
    {
        resizeText(s, mMaxTextWidth, mMaxTextHeight);
    }

    private void afterTextWatcherChanged(String s)
    {
        if (mAtTextLimit) {
            mAtTextLimit = false;
        } else {
            // Copied to locals because the setText below fires beforeTextChanged again, which
            // overwrites both fields with the current text.
            final String textBeforeChange = mTextBeforeChange;
            final int cursorBeforeChange = mCursorBeforeChange;

            // reject growing edits once the text no longer fits at the minimum size
            int lengthDiff = s.toString().length() - textBeforeChange.length();
            // Deletions are never rejected; edits of equal length or longer are checked.
            if (lengthDiff >= 0) {
                // Example: text that needs more than the box at the minimum size leaves mTextSize
                // at the minimum with mTextHeight over the limit, so the edit is undone.
                if (mTextHeight >= mMaxTextHeight && mTextSize <= mMinTextSize) {
                    mAtTextLimit = true;
                    // Resizes for the old text through the watcher; the nested after-callback only
                    // clears mAtTextLimit.
                    setText(textBeforeChange);
                    // The cursor is restored in a later message, after setText's own selection
                    // change.
                    post(new Runnable() {
                        @Override
                        public void run() {
                            setSelection(cursorBeforeChange);
                        }
                    });
                }
            }
        }
    }

    private int getTextMaxWidth()
    {
        // Width from the last onLayout minus padding and compound drawables.
        return mRight - mLeft - getCompoundPaddingLeft() - getCompoundPaddingRight();
    }

    private int getTextMaxHeight()
    {
        return mBottom - mTop - getCompoundPaddingBottom() - getCompoundPaddingTop();
    }

    private String replaceTrailingSpace(String text)
    {
        // Example: "ab  " has length 4 and strips to "ab", so the two trailing spaces become
        // non-breaking spaces; other trailing whitespace is kept as it is.
        int oldLen = text.length();
        String replacedText = text.replaceAll("\\s+$", "");
        int newLen = replacedText.length();

        if (newLen != oldLen) {
            text = text.substring(0, newLen) + text.substring(newLen).replaceAll(" ", "\u00A0");
        }
        return text;
    }
}
