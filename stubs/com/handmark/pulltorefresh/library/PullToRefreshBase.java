// Stand-in for the pull-to-refresh library's PullToRefreshBase (not served by any registry): a
// layout around one refreshable view; pulling down while that view is at its top calls the
// listener, and the view stays refreshing until onRefreshComplete.
package com.handmark.pulltorefresh.library;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

public abstract class PullToRefreshBase<T extends View> extends LinearLayout {
    private static final float PULL_DISTANCE = 120f;

    private final T mRefreshableView;
    private OnRefreshListener<T> mListener;
    private boolean mIsRefreshing;
    private float mDownY = -1;

    public PullToRefreshBase(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        mRefreshableView = createRefreshableView(context, attrs);
        addView(mRefreshableView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    protected abstract T createRefreshableView(Context context, AttributeSet attrs);

    protected abstract boolean isReadyForPull();

    public T getRefreshableView() {
        return mRefreshableView;
    }

    public final void setOnRefreshListener(OnRefreshListener<T> listener) {
        mListener = listener;
    }

    public boolean isRefreshing() {
        return mIsRefreshing;
    }

    /**
     * Only clears the flag in this stub; the library's onRefreshComplete also resets the
     * refreshing header it shows, which this stub never draws.
     */
    public void onRefreshComplete() {
        mIsRefreshing = false;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                mDownY = isReadyForPull() ? event.getY() : -1;
                break;
            case MotionEvent.ACTION_MOVE:
                // A fixed 120-pixel pull starts a refresh here, with no header dragged into view
                // as the library does.
                if (mDownY >= 0 && !mIsRefreshing && event.getY() - mDownY > PULL_DISTANCE) {
                    mDownY = -1;
                    mIsRefreshing = true;
                    if (mListener != null) {
                        mListener.onRefresh(this);
                    }
                    return true;
                }
                break;
        }
        return false;
    }

    public interface OnRefreshListener<V extends View> {
        void onRefresh(PullToRefreshBase<V> refreshView);
    }
}
