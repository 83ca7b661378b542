/*
 * Exercises the overflow actions and like button on another user's profile. Block toggles, with a
 * toast each way, and the server's block state follows. The report dialog sends the typed text as
 * a server report. A second like press leaves the share count at one.
 */
package com.dalsaria.melt;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;
import java.util.Map;

import server.Json;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class ProfileActionsTest extends Harness {

    @Test
    public void blocksReportsAndLikesOnce() throws Exception {
        Map<String, Object> me = signup("bert", "+15551230084");
        Map<String, Object> cleo = signup("cleo", "+15551230085");
        login("bert");
        // The profile screen is handed the account's own GET / response as its user JSON.
        UserProfileActivity profile = launch(UserProfileActivity.class, new Intent().putExtra("user", Json.write(call(cleo, "GET", "/"))));
        waitFor(() -> reads(profile, R.id.like_count, "0"));
        // Kept as a string because call() and the route parameters take string values.
        String cleoId = Integer.toString(user(cleo).id());

        shadowOf(profile).clickMenuItem(R.id.action_block);
        waitFor(() -> text(R.string.toast_blocked).equals(ShadowToast.getTextOfLatestToast()));
        // Polls because the block request runs in the background. The serialized response is
        // searched for true or false rather than parsed.
        waitFor(() -> Json.write(call(me, "GET", "/block_user", "friend_id", cleoId)).contains("true"));
        shadowOf(profile).clickMenuItem(R.id.action_block);
        waitFor(() -> text(R.string.toast_unblocked).equals(ShadowToast.getTextOfLatestToast()));
        waitFor(() -> Json.write(call(me, "GET", "/block_user", "friend_id", cleoId)).contains("false"));

        shadowOf(profile).clickMenuItem(R.id.action_report);
        AlertDialog report = dialog();
        ((EditText) shadowOf(report).getView()).setText("spam");
        press(report, AlertDialog.BUTTON_POSITIVE);
        waitFor(() -> server.reports.size() == 1);
        // Reports are stored as one formatted line: user 1 reporting user 2 for "spam" gives "1
        // reported user 2: spam".
        assertEquals(user(me).id() + " reported user " + cleoId + ": spam", server.reports.get(0));

        click(profile, R.id.button_like_count);
        waitFor(() -> reads(profile, R.id.like_count, "1"));
        // A second tap must not add another like: the server still counts one share afterwards.
        click(profile, R.id.button_like_count);
        Map<?, ?> likes = (Map<?, ?>) server.route("GET", "/user/" + cleoId + "/profile_shares",
                Collections.singletonMap("session_id", (String) me.get("session_id")));
        assertEquals(1, likes.get("share_count"));
    }
}
