/*
 * Sends a live photo with a caption from a message thread. It dismisses the live tutorial, types
 * the caption, recreates the camera, captures, and passes through the missed-message tutorial. The
 * server must then hold the caption, and LiveService must report the friend's mode as SENT both at
 * once and after a full reload.
 */
package com.dalsaria.melt;

import android.widget.TextView;

import com.dalsaria.melt.services.LiveService;
import com.dalsaria.melt.services.TutorialService;

import org.junit.Test;

import java.util.Map;

import server.Json;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class LivePhotoTest extends Harness {

    @Test
    public void sendsALivePhotoWithACaption() throws Exception {
        Map<String, Object> me = signup("tom", "+15551230045");
        Map<String, Object> una = signup("una", "+15551230046");
        befriend(una, me);
        MessageThreadActivity thread = openThread(openFeed("tom"), 0);

        click(thread, R.id.button_live);
        LiveActivity live = follow(thread, LiveActivity.class);
        LiveCameraActivity camera = follow(live, LiveCameraActivity.class);
        click(camera, R.id.button_dont_show);
        // Dismissing with "don't show" sets a static TutorialService flag rather than anything
        // held by the activity.
        assertTrue(TutorialService.hasShownLiveTutorial);
        ((TextView) camera.findViewById(R.id.edit_caption)).setText("guess where");
        // Turned, the camera keeps its one caption form.
        LiveCameraActivity turned = recreate(camera);
        // The caption was typed before recreation, so finding it on the server later shows the
        // text was carried across the rotation.
        NewPostTest.capture(turned);

        follow(turned, LiveMissedTutorialActivity.class);
        assertTrue(TutorialService.hasShownLiveMissedTutorial);
        waitFor(() -> LiveService.getMode(user(una).id()) == LiveService.Mode.SENT);
        assertTrue(Json.write(call(una, "GET", "/live_info")).contains("\"caption\":\"guess where\""));
        // Unwatched, it still reads as sent once the live state is loaded again.
        LiveService.reload();
        waitFor(() -> LiveService.isLoaded);
        assertEquals(LiveService.Mode.SENT, LiveService.getMode(user(una).id()));
    }
}
