/*
 * Mirrors MessagesService's progress in a progress bar. The bar is seeded from
 * MessagesService.getProgress() when the activity is created, then follows MessageProgressEvent
 * posts on the event bus while the view exists. A value of exactly 100 hides the bar; any other
 * value shows it.
 */
package com.dalsaria.melt.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.dalsaria.melt.R;
import com.dalsaria.melt.events.EventBus;
import com.dalsaria.melt.events.MessageProgressEvent;
import com.dalsaria.melt.services.MessagesService;
import com.squareup.otto.Subscribe;

public class MessageProgressFragment extends AnFragment {
    private ProgressBar mProgressBar;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Registered for the view's lifetime and unregistered in onDestroyView.
        EventBus.getInstance().register(this);
        return inflater.inflate(R.layout.view_progress_bar, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstance) {
        super.onActivityCreated(savedInstance);
        initProgressBar();
    }

    @Override
    public void onDestroyView() {
        EventBus.getInstance().unregister(this);

        super.onDestroyView();
    }

    @Subscribe
    public void onMessageProgress(MessageProgressEvent event) {
        setProgress(event.progress);
    }

    public void initProgressBar() {
        mProgressBar = (ProgressBar) getView().findViewById(R.id.progress_bar);
        // Seeds the current value, so the bar is correct even if no further event arrives.
        setProgress(MessagesService.getProgress());
    }

    private void setProgress(int progress) {
        // Only exactly 100 hides the bar; 99 keeps it visible. The value is still applied after
        // hiding.
        if (progress == 100) {
            mProgressBar.setVisibility(View.GONE);
        }
        else {
            mProgressBar.setVisibility(View.VISIBLE);
        }

        mProgressBar.setProgress(progress);
    }
}
