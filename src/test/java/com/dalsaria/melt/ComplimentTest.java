package com.dalsaria.melt;

import android.app.Activity;
import android.content.Intent;

import com.dalsaria.melt.events.EventBus;
import com.dalsaria.melt.events.KeyboardDidShowEvent;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.HashMap;
import java.util.Map;

import server.Json;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ComplimentTest extends Harness {

    @Test
    public void sendsAComplimentToThePostOnScreenAfterANewPost() throws Exception {
        Map<String, Object> poster = signup("nora", "+15551230014");
        post(poster, 0, "my garden");
        post(poster, 0, "my shed");
        signup("otto", "+15551230015");
        MatchActivity match = login("otto");
        click(match, R.id.button_match);
        waitFor(() -> findText(match.getWindow().getDecorView(), "my shed") != null);
        // Otto posts from the camera; the next match follows.
        click(match, R.id.button_camera);
        shadowOf(match).receiveResult(next(match), Activity.RESULT_OK, new Intent());
        waitFor(() -> findText(match.getWindow().getDecorView(), "my garden") != null);

        doubleTap(match.findViewById(R.id.post_media));
        // The soft keyboard opens, as AnActivity reports it.
        EventBus.getInstance().post(new KeyboardDidShowEvent(600));
        type(match, R.id.edit_content, "lovely roses");
        click(match, R.id.button_send);
        waitFor(() -> text(R.string.toast_sent).equals(ShadowToast.getTextOfLatestToast()));

        Map<String, String> p = new HashMap<>();
        p.put("session_id", (String) poster.get("session_id"));
        p.put("cursor", "");
        String feed = Json.write(server.route("GET", "/user/" + user(poster).id() + "/message_feed_with_unreplied", p));
        assertTrue(feed, feed.contains("\"content\":\"lovely roses\""));
        assertTrue(feed, feed.contains("\"caption\":\"my garden\"") && !feed.contains("my shed"));
    }
}
