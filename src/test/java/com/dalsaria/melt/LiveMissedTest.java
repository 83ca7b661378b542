/*
 * Sets live messages to expire after one second, and each of two friends sends the other one, so
 * both sides miss one. The feed row shows the recipient's missed text. The thread shows a combined
 * title and a retry button, and opening it clears the missed lists on the server. Retry opens the
 * live screen and hides the button.
 */
package com.dalsaria.melt;

import android.widget.TextView;

import com.dalsaria.melt.fragments.MessageLiveMissedFragment;

import org.junit.Test;

import java.util.Map;

import server.Json;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class LiveMissedTest extends Harness {

    @Test
    public void expiredLiveMessagesAreMissedOnBothSidesUntilTheBannerClearsThem() throws Exception {
        // Shortening the live-message lifetime on the server to one second lets the sleep below
        // outlast it.
        server.liveSeconds = 1;
        Map<String, Object> me = signup("zed", "+15551230051");
        Map<String, Object> amy = signup("amy", "+15551230052");
        befriend(amy, me);
        call(amy, "POST", "/live_messages", "friend_id", Integer.toString(user(me).id()), "caption", "quick",
                "image_filename", "default", "mode", "image");
        call(me, "POST", "/live_messages", "friend_id", Integer.toString(user(amy).id()), "caption", "back at you",
                "image_filename", "default", "mode", "image");
        // 2.1 s is past the one-second lifetime with some margin, so both messages have expired
        // before the feed loads.
        Thread.sleep(2100);

        MessageFeedActivity feed = openFeed("zed");
        String missed = MessageLiveMissedFragment.textMissedForRecipient(1);
        waitFor(() -> missed.equals(((TextView) row(feedList(feed), 0).findViewById(R.id.content)).getText().toString()));

        MessageThreadActivity thread = openThread(feed, 0);
        waitFor(() -> thread.findViewById(R.id.button_retry).isShown());
        assertEquals("You missed a Live message & amy missed a Live message from you.", ((TextView) thread.findViewById(R.id.text_title)).getText().toString());
        // Empty missed lists and a zero missed date in the feed response show that viewing the
        // thread cleared the missed state on the server.
        waitFor(() -> Json.write(call(me, "GET", "/message_feed_with_unreplied", "cursor", "")).contains("\"missed_mis_for_recipient\":[[]],\"missed_date_for_recipient\":[0],\"missed_mis_for_sender\":[[]]"));
        click(thread, R.id.button_retry);
        follow(thread, LiveActivity.class);
        assertTrue(!thread.findViewById(R.id.button_retry).isShown());
    }
}
