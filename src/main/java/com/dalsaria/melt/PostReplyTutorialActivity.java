/*
 * Hosts the post-reply tutorial fragment full-screen and passes the launching intent's extras
 * straight through as its arguments. Playback follows resume and pause. Both ways out, system back
 * and the fragment's close, mark the tutorial as shown first.
 */
package com.dalsaria.melt;

import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;

import com.dalsaria.melt.fragments.PostReplyTutorialFragment;
import com.dalsaria.melt.services.TutorialService;

public class PostReplyTutorialActivity extends AnActivity implements PostReplyTutorialFragment.listener {

    private PostReplyTutorialFragment mTutorialFragment;

    /**
     *
     * Lifecycle Methods
     *
     */

    static final String TAG_FRAGMENT = "tutorial";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Full-screen with no title bar, so the tutorial covers the whole display.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_main);

        if (savedInstanceState == null) {
            Bundle extras = getIntent().getExtras();

            mTutorialFragment = new PostReplyTutorialFragment();
            mTutorialFragment.setArguments(extras);

            getFragmentManager().beginTransaction()
                    .add(R.id.container, mTutorialFragment, TAG_FRAGMENT)
                    .commit();
        }
        else {
            // Fetched again by tag, so onResume and onPause have a fragment to call after
            // recreation.
            mTutorialFragment = (PostReplyTutorialFragment)getFragmentManager().findFragmentByTag(TAG_FRAGMENT);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        mTutorialFragment.startPlayback();
    }

    @Override
    protected void onPause() {
        super.onPause();
        mTutorialFragment.stopPlayback();
    }

    @Override
    public void onBackPressed() {
        // Marking the tutorial here as well as on close means leaving either way counts as having
        // seen it.
        TutorialService.setPostReplyTutorialDidShow();
        super.onBackPressed();
    }

    /**
     *
     * Post Reply Tutorial Fragment Methods
     *
     */

    @Override
    public void onPostReplyTutorialFragmentClose() {
        TutorialService.setPostReplyTutorialDidShow();

        finish();
    }
}
