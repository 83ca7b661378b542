/*
 * Captures media with a caption overlay, sends it to another user and closes. The capture settings
 * go into base class fields before super.onCreate. The caption fragment, plus a tutorial until it
 * has been shown, are placed over the camera, and taps on the camera go to the caption fragment.
 * An image, a resized image or a video all take the same path: pause the camera, read the caption,
 * send through LiveService to mUser, open the missed-message tutorial if it has not been shown,
 * and finish.
 */
package com.dalsaria.melt;

import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;

import com.dalsaria.melt.fragments.AnCameraFragment;
import com.dalsaria.melt.fragments.LiveCaptionFragment;
import com.dalsaria.melt.fragments.LiveTutorialFragment;
import com.dalsaria.melt.models.User;
import com.dalsaria.melt.services.LiveService;
import com.dalsaria.melt.services.TutorialService;

import java.io.File;

public class LiveCameraActivity extends AnCameraActivity implements
        LiveCaptionFragment.listener,
        LiveTutorialFragment.listener {
    private static final String TAG_CAPTION_FRAGMENT = "caption";
    private static final String TAG_TUTORIAL_FRAGMENT = "tutorial";

    private LiveCaptionFragment mLiveCaptionFragment;
    private LiveTutorialFragment mLiveTutorialFragment;
    private User mUser;


    /*
     * Activity Methods
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        mUser = new User(getIntent().getExtras().getString("user"));
        // Written before super.onCreate so the base class sets up the camera in capture-only,
        // video mode with the length cap.
        mMode = Mode.CAPTURE_ONLY;
        mCamMedia = AnCameraFragment.MediaMode.VIDEO;
        // 15 * 1000 gives 15000, the video length limit read by the base class.
        mMaxVideoLength = 15 * 1000;
        super.onCreate(savedInstanceState);
        // Made visible because the overlay fragments added below are placed in it.
        findViewById(R.id.overlay_container).setVisibility(View.VISIBLE);

        // Both fragments share overlay_container. The tutorial is added second, so it is drawn
        // above the caption. After recreation the restored ones are found by tag.
        if (savedInstanceState == null) {
            addLiveCaptionFragment();
            // The tutorial is added only while TutorialService records it as not yet shown.
            if (!TutorialService.hasShownLiveTutorial) {
                addLiveTutorialFragment();
            }
        } else {
            mLiveCaptionFragment = (LiveCaptionFragment) getFragmentManager().findFragmentByTag(TAG_CAPTION_FRAGMENT);
            mLiveTutorialFragment = (LiveTutorialFragment) getFragmentManager().findFragmentByTag(TAG_TUTORIAL_FRAGMENT);
        }
    }


    /*
     * Fragment Callbacks
     */
    @Override
    public void onAnCameraFragmentClick() {
        // Relies on the caption fragment existing, since it is created on a fresh start and found
        // by tag after recreation.
        mLiveCaptionFragment.onFragmentClick();
    }

    @Override
    public void onLiveTutorialFragmentClose() {
        removeLiveTutorialFragment();
    }


    /*
     * Implemented Callbacks
     */
    @Override
    public void handleResizeImage(Bitmap bitmap) {
        // This screen offers no resizing, so the image is sent as captured.
        handleImageReceived(bitmap);
    }

    @Override
    public void handleImageReceived(Bitmap bitmap) {
        mCameraFragment.pauseCamera();

        // The caption is read before finish so the overlay text goes out with the media.
        String caption = mLiveCaptionFragment.getCaption();
        LiveService.sendImage(bitmap, caption, mUser);
        if (!TutorialService.hasShownLiveMissedTutorial) {
            // The tutorial activity is started before finish, so it appears as this screen closes.
            startLiveMissedTutorialActivity();
        }

        finish();
    }

    @Override
    public void handleVideoReceived(File video, Bitmap bitmap, int width, int height) {
        mCameraFragment.pauseCamera();

        String caption = mLiveCaptionFragment.getCaption();
        LiveService.sendVideo(video, bitmap, caption, mUser);
        if (!TutorialService.hasShownLiveMissedTutorial) {
            startLiveMissedTutorialActivity();
        }

        finish();
    }


    /*
     * Helper Functions
     */
    private void addLiveCaptionFragment() {
        mLiveCaptionFragment = new LiveCaptionFragment();

        FragmentManager fragMgr = getFragmentManager();
        FragmentTransaction fragTran = fragMgr.beginTransaction();
        fragTran.add(R.id.overlay_container, mLiveCaptionFragment, TAG_CAPTION_FRAGMENT);
        fragTran.commit();
    }

    private void addLiveTutorialFragment() {
        mLiveTutorialFragment = new LiveTutorialFragment();

        FragmentManager fragMgr = getFragmentManager();
        FragmentTransaction fragTran = fragMgr.beginTransaction();
        fragTran.add(R.id.overlay_container, mLiveTutorialFragment, TAG_TUTORIAL_FRAGMENT);
        fragTran.commit();
    }

    private void removeLiveTutorialFragment() {
        FragmentManager fragMgr = getFragmentManager();
        FragmentTransaction fragTran = fragMgr.beginTransaction();
        // The field is cleared after the remove is committed, so the field no longer points at the
        // removed tutorial.
        fragTran.remove(mLiveTutorialFragment);
        fragTran.commit();
        mLiveTutorialFragment = null;
    }


    /*
     * Activity Helper Functions
     */
    private void startLiveMissedTutorialActivity() {
        Intent i = new Intent(this, LiveMissedTutorialActivity.class);
        startActivity(i);
        // No transition animation, so the tutorial takes over from the camera at once.
        overridePendingTransition(0, 0);
    }
}
