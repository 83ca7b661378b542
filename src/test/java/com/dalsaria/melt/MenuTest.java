/*
 * Gives the user one unread message and one unread activity through a friend's message and post.
 * The counts must appear on the match screen and in the open menu. The test then checks that each
 * menu entry starts its screen.
 */
package com.dalsaria.melt;

import android.app.Activity;

import org.junit.Test;

import java.util.Map;

import static org.junit.Assert.assertEquals;

public class MenuTest extends Harness {

    /**
     * Opens the menu before each tap, then compares the class of the intent the match screen
     * started last with the expected screen.
     */
    private static void opens(MatchActivity match, int button, Class<? extends Activity> screen) throws InterruptedException {
        click(match, R.id.button_menu);
        click(match, button);
        assertEquals(screen.getName(), next(match).getComponent().getClassName());
    }

    @Test
    public void opensEachScreenAndShowsTheUnreadCounts() throws Exception {
        Map<String, Object> friend = signup("zoe", "+15551230026");
        Map<String, Object> me = signup("abe", "+15551230027");
        befriend(friend, me);
        post(friend, 0, "news");
        message(friend, me, "hi abe");
        MatchActivity match = login("abe");

        // The messages count sits on the match screen itself, while the activities count is inside
        // the menu, so the menu is opened to read it and closed again.
        waitFor(() -> reads(match, R.id.text_messages_notification, "1"));
        click(match, R.id.button_menu);
        waitFor(() -> reads(match, R.id.text_activities_notification, "1"));
        click(match, R.id.button_close);

        opens(match, R.id.button_username, UserProfileActivity.class);
        opens(match, R.id.button_friends, FriendFeedActivity.class);
        opens(match, R.id.button_find_friends, InviteActivity.class);
        opens(match, R.id.button_activities, ActivityFeedActivity.class);
        opens(match, R.id.button_gems, GemsActivity.class);
        // The messages button is on the match screen, so the menu is not opened first.
        click(match, R.id.button_messages);
        assertEquals(MessageFeedActivity.class.getName(), next(match).getComponent().getClassName());
    }
}
