/*
 * Opens a profile screen by each route it accepts: a full user JSON extra, an intent started from
 * a mention link in a bio, and a bare username extra, including one that no account has. The first
 * profile is seeded with a friend, a bio holding a mention and a tag, and items in two categories.
 * That lets the test check the friend count, the category headings and the bio links.
 */
package com.dalsaria.melt;

import android.content.Intent;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;

import java.util.Map;

import server.Json;

import static org.junit.Assert.assertEquals;

public class ProfileViewTest extends Harness {

    /**
     * Waits rather than asserts, because the username and the profile container appear only after
     * loading. Both conditions must hold at the same moment.
     */
    private static void assertShows(UserProfileActivity profile, String username) throws InterruptedException {
        waitFor(() -> reads(profile, R.id.text_username, "@" + username) && profile.findViewById(R.id.container_profile).isShown());
    }

    @Test
    public void showsAProfileFromAListAUsernameOrAMention() throws Exception {
        Map<String, Object> val = signup("val", "+15551230078");
        Map<String, Object> wes = signup("wes", "+15551230079");
        befriend(val, wes);
        // The bio "hi @wes #surf" should give two clickable spans, one for the mention and one for
        // the tag.
        call(val, "POST", "", "bio", "hi @wes #surf", "age", "25");
        call(val, "POST", "/items", "caption", "my board", "filename", "default", "category", "photos");
        call(val, "POST", "/items", "caption", "a tune", "filename", "default", "category", "music");
        signup("xan", "+15551230080");
        login("xan");

        UserProfileActivity fromList = launch(UserProfileActivity.class, new Intent().putExtra("user", Json.write(call(val, "GET", "/"))));
        assertShows(fromList, "val");
        assertEquals("1", ((TextView) fromList.findViewById(R.id.friends_count)).getText().toString());
        View root = fromList.getWindow().getDecorView();
        waitFor(() -> findText(root, "Photos") != null && findText(root, "Music") != null);
        TextView bio = (TextView) fromList.findViewById(R.id.text_bio);
        ClickableSpan[] links = ((Spanned) bio.getText()).getSpans(0, bio.length(), ClickableSpan.class);
        assertEquals(2, links.length);

        // Clicking the first span, the mention, must start an intent that resolves to the profile
        // screen, and that screen then shows wes.
        links[0].onClick(bio);
        Intent mention = next(fromList);
        assertEquals(UserProfileActivity.class.getName(), fromList.getPackageManager().resolveActivity(mention, 0).activityInfo.name);
        assertShows(launch(UserProfileActivity.class, mention), "wes");

        assertShows(launch(UserProfileActivity.class, new Intent().putExtra("username", "val")), "val");
        // A username with no account shows the not-exist view instead of a profile.
        UserProfileActivity unknown = launch(UserProfileActivity.class, new Intent().putExtra("username", "nobody"));
        waitFor(() -> unknown.findViewById(R.id.text_username_not_exist).isShown());
    }
}
