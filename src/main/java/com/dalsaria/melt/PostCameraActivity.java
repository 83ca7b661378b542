/*
 * Camera screen for replying to or reposting a post. It records video up to a set length, then
 * swaps in a caption screen that carries the media and the post. The fields the camera base class
 * uses are set before super.onCreate, and the post's title and tag appear over the camera when
 * present. Back, from the system or from the caption's button, resumes the camera and drops the
 * caption screen. A finished post waits briefly and then ends with RESULT_OK and a slide-down,
 * which PostActivityActivity reads as posted.
 */
package com.dalsaria.melt;

import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;

import com.dalsaria.melt.fragments.AnCameraFragment;
import com.dalsaria.melt.fragments.ImageCaptionFragment;
import com.dalsaria.melt.models.Post;
import com.dalsaria.melt.views.PostTagView;
import com.dalsaria.melt.views.PostTitleView;

import java.io.File;

public class PostCameraActivity extends AnCameraActivity implements ImageCaptionFragment.listener {

    /**
     * Transition name from the intent. Only "slide" changes the exit animation on back.
     */
    private String mAnimation;
    private ImageCaptionFragment mImageCaptionFragment;

    private static final String IMAGE_CAPTION_FRAGMENT_TYPE = "ImageCaptionFragmentType";

    /**
     *
     * Life cycle methods
     *
     */

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        String postJson = getIntent().getStringExtra("post");
        // The post extra is optional. Without it mPost is null, and the title, the tag and the
        // post argument are skipped.
        mPost = postJson == null ? null : new Post(postJson);
        mCamMedia = AnCameraFragment.MediaMode.VIDEO;
        // 10 * 1000 gives a length cap of 10000.
        mMaxVideoLength = 10 * 1000;
        mAnimation = getIntent().getStringExtra("animation");

        // Runs after the fields above, so they are already set when the base onCreate runs.
        super.onCreate(savedInstanceState);
        // After recreation the field points at the restored caption screen, which back removes.
        mImageCaptionFragment = (ImageCaptionFragment) getFragmentManager().findFragmentByTag(IMAGE_CAPTION_FRAGMENT_TYPE);

        initPostTitle();
        initPostTag();
    }

    @Override
    public void onBackPressed() {
        ImageCaptionFragment imageCaptionFragment = (ImageCaptionFragment)getFragmentManager().findFragmentByTag(IMAGE_CAPTION_FRAGMENT_TYPE);

        // While a caption screen is present, back only returns to the camera and does not leave
        // the activity.
        if (imageCaptionFragment != null) {
            recoverCamera();
            removeImageCaptionFragment();
        } else {
            super.onBackPressed();

            // mAnimation must be non-null here. Any value other than "slide" keeps the default
            // transition.
            if (mAnimation.equals("slide")) {
                overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
            }
        }
    }

    /**
     *
     * AnCamera Fragment Methods
     *
     */

    @Override
    public void onAnCameraFragmentRepost() {
        // A repost brings no new media, so the caption screen gets only the post.
        mCameraFragment.pauseCamera();
        addImageCaptionFragment();
    }

    /**
     *
     * Image Caption Fragment Methods
     *
     */

    @Override
    public void onImageCaptionFragmentBackClick() {
        recoverCamera();
        removeImageCaptionFragment();
    }

    @Override
    public void onImageCaptionFragmentPosted() {
        // After posting, the screen closes after a short delay rather than at once.
        hideAfterDelay();
    }

    /**
     *
     * Class methods
     *
     */

    @Override
    public void handleResizeImage(Bitmap bitmap) {
        // Resized images follow the same path as captured ones.
        handleImageReceived(bitmap);
    }

    @Override
    public void handleImageReceived(Bitmap bitmap) {
        mCameraFragment.pauseCamera();
        addImageCaptionFragment(bitmap);
    }

    @Override
    public void handleVideoReceived(File videoFile, Bitmap bitmap, int width, int height) {
        // The camera is paused before the caption screen replaces it, and recoverCamera undoes
        // this on back.
        mCameraFragment.pauseCamera();
        addImageCaptionFragment(videoFile, bitmap, width, height);
    }

    // Private methods

    private void initPostTitle() {
        if (mPost != null && mPost.hasTitle()) {
            PostTitleView postTitle = (PostTitleView)findViewById(R.id.post_title);
            postTitle.setText(mPost.title());
            postTitle.setVisibility(View.VISIBLE);
        }
    }

    private void initPostTag() {
        if (mPost != null && mPost.hasTag()) {
            PostTagView postTag = (PostTagView)findViewById(R.id.post_tag);
            postTag.setText(mPost.tag());
            postTag.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Reached from the repost callback. mPost must be set, because it is used here without a
     * check.
     */
    private void addImageCaptionFragment() {
        Bundle bundle = new Bundle();

        bundle.putString("post", mPost.toString());

        addImageCaptionFragment(bundle);
    }

    private void addImageCaptionFragment(Bitmap bitmap) {
        Bundle bundle = new Bundle();

        bundle.putParcelable("bitmap", bitmap);

        if (mPost != null) {
            bundle.putString("post", mPost.toString());
        }

        addImageCaptionFragment(bundle);
    }

    private void addImageCaptionFragment(File videoFile, Bitmap poster, int videoWidth, int videoHeight) {
        Bundle bundle = new Bundle();

        // A File is Serializable, so it goes into the bundle directly. The poster bitmap uses the
        // same key as a photo.
        bundle.putSerializable("video", videoFile);
        bundle.putInt("video_width", videoWidth);
        bundle.putInt("video_height", videoHeight);
        bundle.putParcelable("bitmap", poster);

        if (mPost != null) {
            bundle.putString("post", mPost.toString());
        }

       addImageCaptionFragment(bundle);
    }

    /**
     * All three variants end here. The fixed tag is how onBackPressed and onCreate find this
     * screen again.
     */
    private void addImageCaptionFragment(Bundle bundle) {
        mImageCaptionFragment = new ImageCaptionFragment();
        mImageCaptionFragment.setArguments(bundle);

        FragmentManager fragMgr = getFragmentManager();
        FragmentTransaction fragTrans = fragMgr.beginTransaction();

        // replace swaps out everything in the content view, camera included, and nothing is added
        // to the back stack, so back is handled by hand in onBackPressed.
        fragTrans.replace(android.R.id.content, mImageCaptionFragment, IMAGE_CAPTION_FRAGMENT_TYPE);
        fragTrans.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
        fragTrans.commit();
    }

    private void removeImageCaptionFragment() {
        // Removes the instance held in the field, which onCreate fetches again after recreation.
        getFragmentManager().beginTransaction().remove(mImageCaptionFragment).commit();
    }

    private void hideAfterDelay() {
        // The delay is 200 milliseconds, the unit postDelayed takes.
        int delay = 200;
        // Created on the calling thread, so the runnable runs on that thread's looper.
        Handler handler = new Handler();

        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent();
                // RESULT_OK with an empty intent is what PostActivityActivity's onActivityResult
                // checks before closing itself.
                setResult(RESULT_OK, intent);
                finish();
                overridePendingTransition(R.anim.wait, R.anim.slide_out_down);
            }
        }, delay);
    }
}
