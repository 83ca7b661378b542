/*
 * dan logs in with an earlier message from eli and a pending request of his own to ben. While the
 * match screen runs, ben sends a message, accepts the request and sends a live message. The test
 * checks that these show up in the banner text, the unread badge, AuthService's friend count and
 * LiveService's mode.
 */
package com.dalsaria.melt;

import com.dalsaria.melt.services.AuthService;
import com.dalsaria.melt.services.LiveService;
import com.dalsaria.melt.services.MessagesService;

import org.junit.Test;

import java.util.Map;

import static org.junit.Assert.assertEquals;

public class InAppNotificationTest extends Harness {

    @Test
    public void deliversMessagesLiveMessagesAndAcceptancesWhileTheAppRuns() throws Exception {
        Map<String, Object> me = signup("dan", "+15551230055");
        Map<String, Object> old = signup("eli", "+15551230056");
        Map<String, Object> ben = signup("ben", "+15551230057");
        message(old, me, "earlier");
        call(me, "POST", "/friends", "friend_id", Integer.toString(user(ben).id()));
        MatchActivity match = login("dan");
        // There are two entries: eli, who sent a message, and ben, whom dan asked to be friends.
        waitFor(() -> MessagesService.isLoaded && MessagesService.friends.size() == 2);

        message(ben, me, "are you up?");
        waitFor(() -> findText(match.getWindow().getDecorView(), "ben: are you up?") != null);
        // eli's and ben's threads are unread.
        waitFor(() -> reads(match, R.id.text_messages_notification, "2"));
        // ben's new message puts his thread at the front of the list.
        assertEquals(user(ben).id(), MessagesService.friends.get(0).id());

        call(ben, "POST", "/friends", "friend_id", Integer.toString(user(me).id()));
        // ben's request back completes the friendship, so dan's friend count should reach 1.
        waitFor(() -> AuthService.user.friendCount() == 1);

        call(ben, "POST", "/live_messages", "friend_id", Integer.toString(user(me).id()), "caption", "now",
                "image_filename", "default", "mode", "image");
        waitFor(() -> LiveService.getMode(user(ben).id()) == LiveService.Mode.NEW);
    }
}
