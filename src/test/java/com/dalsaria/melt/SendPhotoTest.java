/*
 * Sends a photo in a chat thread through the message camera and checks that it appears as exactly
 * one new row. The stored width and height must match the image file at its link. Tapping the
 * photo opens the image viewer at position 0.
 */
package com.dalsaria.melt;

import android.widget.ListView;

import com.dalsaria.melt.adapters.MessageThreadAdapter;
import com.dalsaria.melt.models.Image;
import com.dalsaria.melt.models.Message;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.net.URL;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class SendPhotoTest extends Harness {

    @Test
    public void sendsAPhotoThatOpensInTheImages() throws Exception {
        Map<String, Object> me = signup("lou", "+15551230038");
        message(signup("mia", "+15551230039"), me, "send me a picture");
        MessageThreadActivity thread = openThread(openFeed("lou"), 0);
        ListView list = threadList(thread);
        // The row count before sending. The photo should add one row after these, at index rows.
        int rows = list.getAdapter().getCount();

        click(thread, R.id.button_camera);
        // Item 0 of the camera menu leads to the message camera.
        shadowOf(dialog()).clickOnItem(0);
        MessageCameraActivity camera = follow(thread, MessageCameraActivity.class);
        NewPostTest.capture(camera);
        // The camera stays open for the next photo.
        waitFor(() -> text(R.string.toast_sent).equals(ShadowToast.getTextOfLatestToast()));
        camera.onBackPressed();

        waitFor(() -> list.getAdapter().getCount() == rows + 1);
        // The photo is shown at the size of the picture that was sent.
        List<Message> messages = ((MessageThreadAdapter) list.getAdapter()).messages;
        Image sent = messages.get(messages.size() - 1).image();
        // Downloads the sent file from its link with ImageIO, so its real pixel size can be
        // compared with the size the message carries, both as "WxH" strings.
        BufferedImage file = ImageIO.read(new URL(sent.link()));
        assertEquals(file.getWidth() + "x" + file.getHeight(), sent.width() + "x" + sent.height());
        row(list, rows).findViewById(R.id.message_image).performClick();
        ImagesActivity images = follow(thread, ImagesActivity.class);
        // Position 0, because the sent photo is the only image in this thread.
        assertEquals(0, images.getIntent().getIntExtra("position", -1));
    }
}
