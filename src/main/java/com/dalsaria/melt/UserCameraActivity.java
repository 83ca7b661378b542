/*
 * Photo camera for picking a profile image. A captured image arrives through handleResizeImage and
 * goes to an edit screen that replaces the content view. The edit screen's done click hands the
 * edited bitmap to handleImageReceived, which posts it on the event bus and closes the activity.
 * Back, from the system or from the edit screen, resumes the camera and removes the edit screen.
 * With no edit screen showing, back leaves normally.
 */
package com.dalsaria.melt;

import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.graphics.Bitmap;
import android.os.Bundle;

import com.dalsaria.melt.events.EventBus;
import com.dalsaria.melt.events.UserProfileImageSelectedEvent;
import com.dalsaria.melt.fragments.AnCameraFragment;
import com.dalsaria.melt.fragments.ImageEditFragment;

public class UserCameraActivity extends AnCameraActivity implements AnCameraFragment.listener, ImageEditFragment.listener {

    private ImageEditFragment mImageEditFragment;

    private static final String IMAGE_EDIT_FRAGMENT_TYPE = "imageEditFragmentType";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate, so the base setup already sees photo mode.
        mCamMedia = AnCameraFragment.MediaMode.PHOTO;

        super.onCreate(savedInstanceState);
        // After recreation the field points at the restored edit screen, which back removes.
        mImageEditFragment = (ImageEditFragment) getFragmentManager().findFragmentByTag(IMAGE_EDIT_FRAGMENT_TYPE);
    }

    /**
     *
     * Image Edit Fragment Methods
     *
     */

    @Override
    public void onImageEditFragmentDoneClick(Bitmap bitmap) {
        // handleImageReceived finishes the activity, and the edit screen is still removed
        // afterwards in the same call.
        handleImageReceived(bitmap);
        removeImageEditFragment();
    }

    @Override
    public void onImageEditFragmentBackClick() {
        recoverCamera();
        removeImageEditFragment();
    }

    /**
     *
     * Activity Methods
     *
     */

    @Override
    public void onBackPressed() {
        ImageEditFragment imageEditFragment = (ImageEditFragment)getFragmentManager().findFragmentByTag(IMAGE_EDIT_FRAGMENT_TYPE);

        if (imageEditFragment != null) {
            recoverCamera();
            removeImageEditFragment();
        } else {
            super.onBackPressed();
        }
    }

    /**
     *
     * Camera Methods
     *
     */

    @Override
    public void handleImageReceived(Bitmap bitmap) {
        // The event is the only way the bitmap leaves this screen; the activity ends without
        // setting a result.
        mCameraFragment.setListeners();

        EventBus.getInstance().post(new UserProfileImageSelectedEvent(bitmap));
        finish();
    }

    @Override
    public void handleResizeImage(Bitmap bitmap) {
        addImageEditFragment(bitmap);
    }

    /**
     *
     * Custom Methods
     *
     */

    private void addImageEditFragment(Bitmap bitmap) {
        mImageEditFragment = new ImageEditFragment();
        // The bitmap is handed over through a field, not through fragment arguments.
        mImageEditFragment.mBitmap = bitmap;

        FragmentManager fragMgr = getFragmentManager();
        FragmentTransaction fragTrans = fragMgr.beginTransaction();
        // The fixed tag lets onBackPressed and onCreate find the edit screen. replace adds nothing
        // to the back stack, so back is handled by hand.
        fragTrans.replace(android.R.id.content, mImageEditFragment, IMAGE_EDIT_FRAGMENT_TYPE);
        fragTrans.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
        fragTrans.commit();
    }

    private void removeImageEditFragment() {
        getFragmentManager().beginTransaction().remove(mImageEditFragment).commit();
    }
}
