/*
 * Checks that each of four settings buttons starts a view intent whose data is the URL in its
 * matching string resource. It also checks that the activities button opens the friend feed.
 */
package com.dalsaria.melt;

import android.content.Intent;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class SettingsLinksTest extends Harness {

    @Test
    public void opensEachLinkAndTheFriendsList() throws Exception {
        signup("kim", "+15551230011");
        login("kim");
        SettingsActivity settings = launch(SettingsActivity.class, new Intent());
        // Pairs of view id and string resource id. Each pair is checked the same way, so adding a
        // link means adding a row here.
        int[][] links = {
                {R.id.button_community_guidelines, R.string.url_community_guidelines},
                {R.id.button_frequently_asked_questions, R.string.url_faq},
                {R.id.button_terms_of_use, R.string.url_terms_of_use},
                {R.id.button_privacy_policy, R.string.url_privacy_policy}};
        for (int[] link : links) {
            click(settings, link[0]);
            // Each click is checked before the next one, so the intent taken here is the one this
            // button started.
            Intent browser = next(settings);
            assertEquals(Intent.ACTION_VIEW, browser.getAction());
            assertEquals(text(link[1]), browser.getDataString());
        }
        click(settings, R.id.button_activities);
        follow(settings, FriendFeedActivity.class);
    }
}
