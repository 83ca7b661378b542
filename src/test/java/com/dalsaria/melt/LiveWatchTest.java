/*
 * Covers live messages in both directions between two friends. A received message sets
 * LiveService's mode for that friend to NEW and shows a live container on the feed row. Tapping
 * the container opens the viewer, which shows the caption and reports the view to the sender.
 * Pressing back on a recreated viewer finishes it. The user then sends a message, which moves the
 * mode to SENT. Once the friend posts live_message_viewed for it, the mode becomes VIEWED.
 */
package com.dalsaria.melt;

import android.graphics.Bitmap;
import android.os.Looper;
import android.widget.ListView;

import com.dalsaria.melt.services.LiveService;
import com.dalsaria.melt.views.LiveIndicatorView;

import org.junit.Test;

import java.time.Duration;
import java.util.List;
import java.util.Map;

import server.Json;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class LiveWatchTest extends Harness {

    @Test
    public void watchesAReceivedLiveMessageAndSeesOwnOnesViewed() throws Exception {
        Map<String, Object> me = signup("xia", "+15551230049");
        Map<String, Object> yan = signup("yan", "+15551230050");
        befriend(yan, me);
        call(yan, "POST", "/live_messages", "friend_id", Integer.toString(user(me).id()), "caption", "look",
                "image_filename", "default", "mode", "image");
        MessageFeedActivity feed = openFeed("xia");
        // The friend's id is read once, so the lambdas below poll LiveService by a fixed value.
        int friend = user(yan).id();
        waitFor(() -> LiveService.getMode(friend) == LiveService.Mode.NEW);
        ListView list = feedList(feed);
        // The live container becomes visible only after the feed row is bound with the NEW state.
        waitFor(() -> row(list, 0).findViewById(R.id.container_live).getVisibility() == android.view.View.VISIBLE);

        row(list, 0).findViewById(R.id.container_live).performClick();
        LiveActivity live = follow(feed, LiveActivity.class);
        waitFor(() -> findText(live.getWindow().getDecorView(), "look") != null);
        // A live_message_viewed entry in the sender's unread list shows that opening the viewer
        // reported the view.
        waitFor(() -> Json.write(call(yan, "GET", "/unread_messages_all_types")).contains("live_message_viewed"));
        // Turned, back closes the message shown.
        LiveActivity turned = recreate(live);
        turned.onBackPressed();
        assertTrue(turned.isFinishing());
        // The first screen's message timer has nothing left to close.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));

        // Own live message, then the friend views it.
        LiveService.sendImage(Bitmap.createBitmap(32, 32, Bitmap.Config.ARGB_8888), "and you", user(yan));
        waitFor(() -> LiveService.getMode(friend) == LiveService.Mode.SENT);
        @SuppressWarnings("unchecked")
        List<Map<String, Object>> lives = (List<Map<String, Object>>) ((Map<String, Object>) call(yan, "GET", "/live_info")).get("messages");
        // The last entry in the friend's live info is taken as the message just sent, and its id
        // is what the viewed call marks.
        Object mine = lives.get(lives.size() - 1).get("id");
        call(yan, "POST", "/live_message_viewed", "friend_id", Integer.toString(user(me).id()), "message_id", mine.toString());
        waitFor(() -> LiveService.getMode(friend) == LiveService.Mode.VIEWED);
    }
}
