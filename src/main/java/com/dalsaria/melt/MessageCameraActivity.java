/*
 * Camera screen for sending a photo message to one user. It reads the recipient and the capture or
 * pick mode from the launching intent and always uses photo media. Each bitmap it receives is
 * compressed to JPEG and posted on the event bus as a send request.
 */
package com.dalsaria.melt;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.widget.Toast;

import com.dalsaria.melt.events.EventBus;
import com.dalsaria.melt.events.MessagePostRequestEvent;
import com.dalsaria.melt.fragments.AnCameraFragment;
import com.dalsaria.melt.libs.ImageLib;
import com.dalsaria.melt.models.User;

public class MessageCameraActivity extends AnCameraActivity
{
    private User mUser;

    private static final int JPEG_QUALITY = 50;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        Bundle args = getIntent().getExtras();
        mUser = new User(args.getString("user"));
        mMode = (Mode)getIntent().getSerializableExtra("mode");
        mCamMedia = AnCameraFragment.MediaMode.PHOTO;
        // Mode and media are assigned before super.onCreate, so they are already set when the
        // parent's onCreate runs.
        super.onCreate(savedInstanceState);
    }

    @Override
    public void handleImageReceived(Bitmap b)
    {
        if (mCameraFragment != null)
        {
            mCameraFragment.setListeners();
        }

        // Quality 50 on JPEG's 0 to 100 scale. The toast appears as soon as the event is posted,
        // before any send result.
        byte[] image = ImageLib.bitmapToBytes(b, JPEG_QUALITY);

        EventBus.getInstance().post(new MessagePostRequestEvent(mUser, image));

        Toast.makeText(this, R.string.toast_sent, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void handleResizeImage(Bitmap b)
    {
        // The bitmap is passed on unresized.
        handleImageReceived(b);
    }
}
