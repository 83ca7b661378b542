/*
 * Opens a post's full-screen view in two ways: from a chat, with the post JSON in a "post" extra,
 * and from an activity entry, with a "message" extra. Each time it checks that the caption appears
 * and that back finishes the screen. Before the second launch the test registers itself on the
 * app's event bus, so its subscriber records which activity message was reported as viewed.
 */
package com.dalsaria.melt;

import android.content.Intent;

import com.dalsaria.melt.events.ActivityPostViewedEvent;
import com.dalsaria.melt.events.EventBus;
import com.squareup.otto.Subscribe;

import org.junit.Test;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import server.Json;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class PostScreensTest extends Harness {
    /**
     * Message ids carried by ActivityPostViewedEvent, in arrival order. The first one must be the
     * id of the activity that was opened.
     */
    private final List<Integer> viewed = new ArrayList<>();

    /**
     * Otto calls this for each posted ActivityPostViewedEvent, but only after register(this).
     */
    @Subscribe
    public void onActivityPostViewed(ActivityPostViewedEvent event) {
        viewed.add(event.messageId);
    }

    @Test
    public void showsAPostFromAChatAndFromAnActivity() throws Exception {
        Map<String, Object> poster = signup("xena", "+15551230024");
        Map<String, Object> reader = signup("yuri", "+15551230025");
        befriend(poster, reader);
        Map<String, Object> post = post(poster, 0, "from the hills");
        login("yuri");

        PostActivity fromChat = launch(PostActivity.class, new Intent().putExtra("post", Json.write(post)));
        waitFor(() -> findText(fromChat.getWindow().getDecorView(), "from the hills") != null);
        click(fromChat, R.id.back_button);
        assertTrue(fromChat.isFinishing());

        // Reads the reader's activity list straight from the server route and takes the first
        // entry. The activity screen needs that entry as JSON in its "message" extra.
        Map<String, String> p = new HashMap<>();
        p.put("session_id", (String) reader.get("session_id"));
        @SuppressWarnings("unchecked")
        Map<String, Object> activity = ((List<Map<String, Object>>) ((Map<String, Object>) server.route(
                "GET", "/user/" + user(reader).id() + "/activities", p)).get("messages")).get(0);
        // Registered only after the chat screen has finished, so events posted before this point
        // are not recorded.
        EventBus.getInstance().register(this);
        PostActivityActivity fromActivity = launch(PostActivityActivity.class,
                new Intent().putExtra("message", Json.write(activity)));
        waitFor(() -> findText(fromActivity.getWindow().getDecorView(), "from the hills") != null);
        click(fromActivity, R.id.back_button);
        assertTrue(fromActivity.isFinishing());
        assertEquals(activity.get("id"), viewed.get(0));
    }
}
