/*
 * fern posts three items, and gabe opens her profile and taps her photo into ImageActivity, which
 * must finish on a tap. gabe then taps the third item into ImagesActivity, whose pager must hold
 * all three items and start on the tapped one. After the test moves to page 1 and recreates the
 * screen, the pager must still be on page 1, and its media must close the screen on a tap.
 */
package com.dalsaria.melt;

import android.content.Intent;
import android.support.v4.view.ViewPager;

import org.junit.Test;

import java.util.Map;

import server.Json;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class FullScreenImagesTest extends Harness {

    @Test
    public void opensTheProfilePhotoAndTheItemsFullScreen() throws Exception {
        Map<String, Object> fern = signup("fern", "+15551230088");
        for (String caption : new String[] {"one", "two", "three"}) {
            call(fern, "POST", "/items", "caption", caption, "filename", "default", "category", "books");
        }
        signup("gabe", "+15551230089");
        login("gabe");
        // The user extra is fern's own GET / response, written out as JSON.
        UserProfileActivity profile = launch(UserProfileActivity.class, new Intent().putExtra("user", Json.write(call(fern, "GET", "/"))));

        click(profile, R.id.image_user);
        ImageActivity photo = follow(profile, ImageActivity.class);
        click(photo, R.id.media);
        assertTrue(photo.isFinishing());

        // Three items: the first fills a row, the next two share one; image_1 there is the third.
        waitFor(() -> profile.findViewById(R.id.image_1) != null && profile.findViewById(R.id.image_1).hasOnClickListeners());
        profile.findViewById(R.id.image_1).performClick();
        ImagesActivity images = follow(profile, ImagesActivity.class);
        ViewPager pager = (ViewPager) images.findViewById(R.id.pager);
        assertEquals(3, pager.getAdapter().getCount());
        // Index 2, and the caption three shown next, confirm that the pager opened on the tapped
        // third item.
        assertEquals(2, pager.getCurrentItem());
        waitFor(() -> findText(images.getWindow().getDecorView(), "three") != null);
        // Without a smooth scroll the page changes at once, so caption two should appear after the
        // looper idles.
        pager.setCurrentItem(1, false);
        waitFor(() -> findText(images.getWindow().getDecorView(), "two") != null);
        // Turned, the pager shows the same page.
        ImagesActivity turned = recreate(images);
        ViewPager turnedPager = (ViewPager) turned.findViewById(R.id.pager);
        assertEquals(3, turnedPager.getAdapter().getCount());
        assertEquals(1, turnedPager.getCurrentItem());
        waitFor(() -> turned.findViewById(R.id.media) != null && turned.findViewById(R.id.media).hasOnClickListeners());
        turned.findViewById(R.id.media).performClick();
        assertTrue(turned.isFinishing());
    }
}
