package com.dalsaria.melt.fragments;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.dalsaria.melt.R;
import com.dalsaria.melt.events.EventBus;
import com.dalsaria.melt.events.MatchAnimationFinishEvent;
import com.dalsaria.melt.events.MatchApiFinishEvent;
import com.dalsaria.melt.events.PostedEvent;
import com.dalsaria.melt.events.UserLastPostLoadedEvent;
import com.dalsaria.melt.libs.DateLib;
import com.dalsaria.melt.models.Image;
import com.dalsaria.melt.models.Post;
import com.dalsaria.melt.services.LastPostService;
import com.dalsaria.melt.views.AnImageView;
import com.dalsaria.melt.views.PostTagView;
import com.dalsaria.melt.views.PostTitleView;
import com.squareup.otto.Subscribe;

/**
 * Shows the user's last post behind the match button. The host activity must implement listener,
 * because onClick casts getActivity() to it.
 */
public class MatchBackgroundFragment extends AnFragment implements View.OnClickListener {

    public interface listener {
        public void onMatchBackgroundMatchClick();
    }

    // handlers

    private Handler mHandler = new Handler();
    private Runnable mRunnable;

    // data

    private Post mPost;

    // view lifecycle

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Registered here and unregistered in onDestroyView. Every handler calls getView(), so
        // events must only arrive while the view exists.
        EventBus.getInstance().register(this);
        return inflater.inflate(R.layout.fragment_match_background, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The cached post may be null. The init methods then hide the post views and show the logo
        // instead.
        mPost = LastPostService.post;
        initMeltLogo();
        initPostTitle();
        initPostTag();
        initPostCaption();
        initPostImage();
        initPostDate();
        addMatchButtonListener();
        // Initial state: the match button is visible and the spinner is hidden.
        setOffMode();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Restarts the date refresh loop that onPause cancelled.
        initPostDate();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Cancels the queued refresh so it stops re-rendering the date while the fragment is
        // paused.
        stopAutoUpdatePostDate();
    }

    @Override
    public void onDestroyView() {
        EventBus.getInstance().unregister(this);
        super.onDestroyView();
    }

    // event handlers

    @Subscribe
    public void onUserLastPostLoaded(UserLastPostLoadedEvent event) {
        mPost = event.post;
        initMeltLogo();
        initPostTitle();
        initPostTag();
        initPostCaption();
        initPostImage();
        initPostDate();
    }

    @Subscribe
    public void onPosted(PostedEvent event) {
        mPost = event.post;
        initMeltLogo();
        initPostTitle();
        initPostTag();
        initPostCaption();
        // A freshly posted bitmap is drawn directly. Without one, the image comes from
        // mPost.image().
        if (event.bitmap != null) {
            initPostImage(event.bitmap);
        } else {
            initPostImage();
        }
        initPostDate();
    }

    @Subscribe
    public void onMatchApiFinish(MatchApiFinishEvent event) {
        // Matched mode hides both the button and the spinner. Only setOffMode brings the button
        // back.
        setMatchedMode();
    }

    @Subscribe
    public void onMatchAnimationFinish(MatchAnimationFinishEvent event) {
        // When the animation finishes, the spinner shows again rather than the button.
        setMatchingMode();
    }

    // click handlers

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.button_match:
                // The spinner is shown before the activity is told, so the button cannot be tapped
                // twice.
                setMatchingMode();
                ((listener)getActivity()).onMatchBackgroundMatchClick();
                break;
        }
    }

    // matching mode

    public void stopMatchingMode() {
        setOffMode();
    }

    // ui

    private void initMeltLogo() {
        TextView meltLogo = (TextView)getView().findViewById(R.id.melt_logo);
        // The logo and the title are mutually exclusive. The logo shows when there is no post or
        // the post has no title.
        if(mPost!=null && mPost.hasTitle()) {
            meltLogo.setVisibility(View.INVISIBLE);
        } else {
            meltLogo.setVisibility(View.VISIBLE);
        }
    }

    private void initPostTitle() {
        PostTitleView titleView = (PostTitleView)getView().findViewById(R.id.post_title);
        if(mPost!=null && mPost.hasTitle()) {
            titleView.setText(mPost.title());
            titleView.setVisibility(View.VISIBLE);
        } else {
            titleView.setVisibility(View.INVISIBLE);
        }
    }

    private void initPostTag() {
        PostTagView tagView = (PostTagView)getView().findViewById(R.id.post_tag);
        if(mPost!=null && mPost.hasTag()) {
            tagView.setText(mPost.tag());
            tagView.setVisibility(View.VISIBLE);
        } else {
            tagView.setVisibility(View.INVISIBLE);
        }
    }

    private void initPostCaption() {
        TextView captionView = (TextView)getView().findViewById(R.id.text_caption);
        if(mPost==null) {
            captionView.setVisibility(View.INVISIBLE);
        } else {
            // The caption stays visible for any non-null post, even when its text is empty.
            captionView.setText(mPost.caption());
            captionView.setVisibility(View.VISIBLE);
        }
    }

    private void initPostImage() {
        AnImageView imageView = (AnImageView)getView().findViewById(R.id.image_post);
        if(mPost==null) {
            imageView.setVisibility(View.INVISIBLE);
        } else {
            Image image = mPost.image();
            imageView.setImage(getActivity(), this, image);
            imageView.setVisibility(View.VISIBLE);
        }
    }

    private void initPostImage(Bitmap bitmap) {
        AnImageView imageView = (AnImageView)getView().findViewById(R.id.image_post);
        Image image = new Image(bitmap);
        // The bitmap is fitted into the view's current layout-param box. This assumes fixed pixel
        // sizes, since MATCH_PARENT and WRAP_CONTENT are negative constants. The view keeps the
        // shrunk size, so a later call fits within that smaller box.
        int maxWidth = imageView.getLayoutParams().width;
        int maxHeight = imageView.getLayoutParams().height;
        int imageWidth = image.widthFittedInSize(maxWidth, maxHeight);
        int imageHeight = image.heightFittedInSize(maxWidth, maxHeight);
        imageView.getLayoutParams().width = imageWidth;
        imageView.getLayoutParams().height = imageHeight;
        imageView.requestLayout();
        imageView.setBitmap(getActivity(), this, bitmap);
        imageView.setVisibility(View.VISIBLE);
        TextView captionView = (TextView)getView().findViewById(R.id.text_caption);
        // The caption width follows the fitted image width so the two line up.
        captionView.getLayoutParams().width = imageWidth;
    }

    private void initPostDate() {
        TextView dateView = (TextView)getView().findViewById(R.id.text_date);
        if(mPost==null) {
            dateView.setVisibility(View.INVISIBLE);
        } else {
            String format = getResources().getString(R.string.text_match_background_date);
            String date = DateLib.formatGemsAwardDate(getActivity(), mPost.date());
            // Upper-cases the first character. This needs a non-empty date string, or substring
            // throws.
            date = date.substring(0, 1).toUpperCase() + date.substring(1);
            dateView.setText(String.format(format, date));
            dateView.setVisibility(View.VISIBLE);
            // Each render schedules the next one through mRunnable, which calls initPostDate
            // again.
            startAutoUpdatePostDate();
        }
    }

    private void addMatchButtonListener() {
        Button button = (Button)getView().findViewById(R.id.button_match);
        button.setOnClickListener(this);
    }

    private void setMatchingMode() {
        getView().findViewById(R.id.button_match).setVisibility(View.INVISIBLE);
        getView().findViewById(R.id.spinner_matching).setVisibility(View.VISIBLE);
    }

    private void setMatchedMode() {
        getView().findViewById(R.id.button_match).setVisibility(View.INVISIBLE);
        getView().findViewById(R.id.spinner_matching).setVisibility(View.INVISIBLE);
    }

    private void setOffMode() {
        getView().findViewById(R.id.button_match).setVisibility(View.VISIBLE);
        getView().findViewById(R.id.spinner_matching).setVisibility(View.INVISIBLE);
    }

    // auto update post date

    private void startAutoUpdatePostDate() {
        // Clears any pending callback first. Otherwise calls from onResume and the events would
        // each queue another refresh and the loops would stack.
        stopAutoUpdatePostDate();
        // Created once and reused, so removeCallbacks can match the same instance.
        if (mRunnable == null) {
            mRunnable = new Runnable() {
                @Override
                public void run() {
                    initPostDate();
                }
            };
        }
        // refresh every second during the first minute, then every minute
        int timestamp = DateLib.timestamp();
        // Timestamps are compared in seconds. A post 30 s old refreshes after 1000 ms; one 90 s
        // old refreshes after 60000 ms.
        int interval = timestamp - mPost.date() < 60 ? 1000 : 60000;
        mHandler.postDelayed(mRunnable, interval);
    }

    private void stopAutoUpdatePostDate() {
        if (mRunnable != null) {
            mHandler.removeCallbacks(mRunnable);
        }
    }

}
