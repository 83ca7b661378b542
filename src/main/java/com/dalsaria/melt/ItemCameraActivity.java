/*
 * Runs a photo capture flow on top of the shared camera activity. handleResizeImage opens an edit
 * screen, and its done callback passes the edited bitmap to handleImageReceived. That method
 * pauses the camera and opens a caption screen, and posting the caption ends the activity with
 * RESULT_OK. Both screens replace the window's whole content area, and back leaves them one at a
 * time before it leaves the activity. The add and remove helpers share the two fragment fields, so
 * a remove acts on whichever fragment was last created or restored.
 */
package com.dalsaria.melt;

import android.app.Activity;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;

import com.dalsaria.melt.fragments.AnCameraFragment;
import com.dalsaria.melt.fragments.ImageEditFragment;
import com.dalsaria.melt.fragments.ItemCaptionFragment;

public class ItemCameraActivity extends AnCameraActivity implements
        AnCameraFragment.listener,
        ItemCaptionFragment.listener,
        ImageEditFragment.listener
{
    /**
     * The tags let onCreate and onBackPressed find the fragments through the FragmentManager, not
     * only through the fields.
     */
    private static final String ITEM_CAPTION_FRAGMENT_TYPE = "itemCaptionFragmentType";
    private static final String IMAGE_EDIT_FRAGMENT_TYPE = "imageEditFragmentType";

    private ItemCaptionFragment mItemCaptionFragment;
    private ImageEditFragment mImageEditFragment;

    /*
     * Activity methods
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Assigned before super.onCreate so the value is already in place when the base class's
        // setup runs.
        mCamMedia = AnCameraFragment.MediaMode.PHOTO;
        super.onCreate(savedInstanceState);
        // After recreation the fields point at the restored screens, which back removes.
        mImageEditFragment = (ImageEditFragment) getFragmentManager().findFragmentByTag(IMAGE_EDIT_FRAGMENT_TYPE);
        mItemCaptionFragment = (ItemCaptionFragment) getFragmentManager().findFragmentByTag(ITEM_CAPTION_FRAGMENT_TYPE);
    }

    @Override
    public void onBackPressed() {
        ImageEditFragment imageEditFrag =
                (ImageEditFragment)getFragmentManager().findFragmentByTag(IMAGE_EDIT_FRAGMENT_TYPE);
        ItemCaptionFragment itemCaptionFrag =
                (ItemCaptionFragment)getFragmentManager().findFragmentByTag(ITEM_CAPTION_FRAGMENT_TYPE);

        // The edit screen is checked first, so if both tags are present back removes only the edit
        // screen. Each branch calls recoverCamera before the remove, and with neither screen
        // present back falls through to normal activity handling.
        if (imageEditFrag != null) {
            recoverCamera();
            removeImageEditFragment();
        }
        else if (itemCaptionFrag != null) {
            recoverCamera();
            removeItemCaptionFragment();
        }
        else {
            super.onBackPressed();
        }
    }


    /*
     * Fragment Callbacks
     */
    @Override
    public void onItemCaptionFragmentBackClick() {
        recoverCamera();
        removeItemCaptionFragment();
    }

    @Override
    public void onItemCaptionFragmentPosted() {
        // The result intent carries no data, so the caller learns of success only from RESULT_OK.
        Intent i = new Intent();
        setResult(Activity.RESULT_OK, i);
        finish();
    }

    @Override
    public void onImageEditFragmentDoneClick(Bitmap bitmap) {
        // The edited bitmap takes the same path as a fresh capture: the camera pauses and the
        // caption screen is added, then the edit screen is removed in a separate transaction.
        handleImageReceived(bitmap);
        removeImageEditFragment();
    }

    @Override
    public void onImageEditFragmentBackClick() {
        recoverCamera();
        removeImageEditFragment();
    }


    /*
     * Implemented Callbacks
     */
    @Override
    public void handleImageReceived(Bitmap bitmap) {
        // The camera is paused before the caption screen covers it, and the back paths call
        // recoverCamera to undo this.
        mCameraFragment.pauseCamera();
        addItemCaptionFragment(bitmap);
    }

    @Override
    public void handleResizeImage(Bitmap bitmap) {
        addImageEditFragment(bitmap);
    }


    /*
     * Helper Functions
     */
    private void addImageEditFragment(Bitmap bitmap) {
        // The bitmap is handed over through a field rather than the arguments bundle.
        mImageEditFragment = new ImageEditFragment();
        mImageEditFragment.mBitmap = bitmap;

        FragmentManager fragMgr = getFragmentManager();
        FragmentTransaction fragTrans = fragMgr.beginTransaction();
        // replace swaps out whatever fragments sit in the window's content root, and the tag is
        // what onBackPressed looks up later.
        fragTrans.replace(android.R.id.content, mImageEditFragment, IMAGE_EDIT_FRAGMENT_TYPE);
        fragTrans.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
        fragTrans.commit();
    }

    private void addItemCaptionFragment(Bitmap bitmap) {
        mItemCaptionFragment = new ItemCaptionFragment();
        mItemCaptionFragment.mBitmap = bitmap;
        mItemCaptionFragment.showPreview = false;
        // The caption screen receives the same extras this activity was started with.
        mItemCaptionFragment.setArguments(getIntent().getExtras());

        FragmentManager fragMgr = getFragmentManager();
        FragmentTransaction fragTrans = fragMgr.beginTransaction();
        fragTrans.replace(android.R.id.content, mItemCaptionFragment, ITEM_CAPTION_FRAGMENT_TYPE);
        fragTrans.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
        fragTrans.commit();
    }

    private void removeItemCaptionFragment() {
        // Removes through the field, so it relies on addItemCaptionFragment or onCreate having set
        // it.
        getFragmentManager().beginTransaction().remove(mItemCaptionFragment).commit();
    }

    private void removeImageEditFragment() {
        getFragmentManager().beginTransaction().remove(mImageEditFragment).commit();
    }
}
