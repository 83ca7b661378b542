/*
 * Shows one message's media and caption full screen, and closes either by itself or when tapped.
 * The message is parsed in onCreateView from the string argument "message". onActivityCreated
 * wires the media view, sets the caption and schedules a viewed report. The media view calls back
 * through AnMediaView.listener: an image schedules an auto-close 3000 ms after it loads, and a
 * video 200 ms after playback completes. Taps and auto-closes both go through notifyClose, which
 * uses mIsClosed so the activity is told at most once.
 */
package com.dalsaria.melt.fragments;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dalsaria.melt.R;
import com.dalsaria.melt.libs.DateLib;
import com.dalsaria.melt.models.Message;
import com.dalsaria.melt.services.LiveService;
import com.dalsaria.melt.views.AnMediaView;

public class LiveFragment extends AnFragment implements View.OnClickListener, AnMediaView.listener {

    private Message mMessage;

    private static final int DELAY_AFTER_IMAGE = 3000;
    private static final int DELAY_AFTER_VIDEO = 200;
    /**
     * Taps are ignored for this long after the view is created and after each load. For example,
     * if media loads at time t, a tap at t+500 is ignored and a tap at t+701 closes.
     */
    private static final int NOT_CLICKABLE_WAIT = 700;

    /**
     * Created in the constructor, so it posts to the looper of the thread that built the fragment.
     * It carries both the auto-close and the viewed report.
     */
    private Handler mHandler;
    private Runnable mRunnable;

    private AnMediaView mMediaView;
    private boolean mIsClosed = false;
    /**
     * Absolute time in milliseconds from DateLib.milliTimestamp; onClick compares against it with
     * a strict greater-than.
     */
    private long mNotClickableUntil;

    public interface listener {
        void onLiveFragmentClose();
    }

    public LiveFragment() {
        mHandler = new Handler();
    }

    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mMessage = new Message(getArguments().getString("message"));

        return inflater.inflate(R.layout.fragment_live, container, false);
    }

    @Override public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        mNotClickableUntil = DateLib.milliTimestamp() + NOT_CLICKABLE_WAIT;

        mMediaView = (AnMediaView) getView().findViewById(R.id.media);

        mRunnable = new Runnable() {
            public void run() {
                notifyClose();
            }
        };

        setMediaView();
        setCaptionView();

        markViewed();
    }

    @Override public void onDestroyView() {
        super.onDestroyView();

        // A pending close has no screen to tell once the view is gone.
        close();
        // close() has already removed any pending auto-close, so the media view is cancelled and
        // dropped with nothing left to fire for it.
        mMediaView.cancel();
        mMediaView = null;
    }

    @Override public void onAnMediaViewImageLoaded() {
        mNotClickableUntil = DateLib.milliTimestamp() + NOT_CLICKABLE_WAIT;
        mHandler.postDelayed(mRunnable, DELAY_AFTER_IMAGE);
    }

    /**
     * Loading a video only resets the tap guard; its auto-close waits for
     * onAnMediaViewVideoPlayCompleted.
     */
    @Override public void onAnMediaViewVideoLoaded() {
        mNotClickableUntil = DateLib.milliTimestamp() + NOT_CLICKABLE_WAIT;
    }

    @Override public void onAnMediaViewVideoPlayCompleted() {
        mHandler.postDelayed(mRunnable, DELAY_AFTER_VIDEO);
    }

    @Override public void onClick(View view) {
        switch (view.getId()) {
            case R.id.media:
                if (DateLib.milliTimestamp() > mNotClickableUntil) {
                    notifyClose();
                }
                break;
        }
    }

    /** Public Methods */

    public void close() {
        // Idempotent: only the first call flips the flag and removes the pending runnable. Setting
        // mRunnable to null keeps later calls from touching the handler again.
        if (!mIsClosed) {
            mIsClosed = true;

            if (mRunnable != null) {
                mHandler.removeCallbacks(mRunnable);
                mRunnable = null;
            }
        }
    }

    /** Private Methods */

    private void setCaptionView() {
        TextView caption = (TextView) getView().findViewById(R.id.caption);
        caption.setText(mMessage.caption());
    }

    private void setMediaView() {
        mMediaView.listener = this;
        mMediaView.autoLoop = false;
        mMediaView.setImage(getActivity(), mMessage.image());
        mMediaView.setOnClickListener(this);
    }

    private void notifyClose() {
        // A closed message tells the activity no more. close() runs first, so the pending
        // auto-close is removed before the activity is told.
        if (mIsClosed) return;
        close();
        ((listener) getActivity()).onLiveFragmentClose();
    }

    /**
     * The report is posted 100 ms later as its own Runnable, separate from mRunnable, so close()
     * does not remove it.
     */
    private void markViewed() {
        mHandler.postDelayed(new Runnable() {
            public void run() {
                LiveService.viewed(mMessage.userId(), mMessage.id());
            }
        }, 100);
    }
}
