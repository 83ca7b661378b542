/*
 * raj and sue both send pam friend requests, and pam's feed must show two rows. Refusing sue's
 * request in her thread must clear it without a friendship, and accepting raj's must make them
 * friends on both sides, all checked against the server.
 */
package com.dalsaria.melt;

import org.junit.Test;

import java.util.Map;

import server.Json;

import static org.junit.Assert.assertTrue;

public class FriendRequestBannerTest extends Harness {

    /**
     * Serializes me's /friend_info response about other, so checks can match JSON substrings such
     * as "is_friend":true.
     */
    private String info(Map<String, Object> me, Map<String, Object> other) {
        return Json.write(call(me, "GET", "/friend_info", "friend_id", Integer.toString(user(other).id())));
    }

    @Test
    public void acceptsOneRequestAndRefusesAnother() throws Exception {
        Map<String, Object> me = signup("pam", "+15551230042");
        Map<String, Object> raj = signup("raj", "+15551230043");
        Map<String, Object> sue = signup("sue", "+15551230044");
        call(raj, "POST", "/friends", "friend_id", Integer.toString(user(me).id()));
        call(sue, "POST", "/friends", "friend_id", Integer.toString(user(me).id()));
        MessageFeedActivity feed = openFeed("pam");
        waitFor(() -> feedList(feed).getAdapter().getCount() == 2);

        // The newest request, sue's, is the first row.
        MessageThreadActivity fromSue = openThread(feed, 0);
        waitFor(() -> fromSue.findViewById(R.id.button_close).isShown());
        click(fromSue, R.id.button_close);
        // The refusal reaches the server after the click, so the check polls until got_request
        // turns false.
        waitFor(() -> info(me, sue).contains("\"got_request\":false"));
        assertTrue(info(me, sue).contains("\"is_friend\":false"));

        MessageThreadActivity fromRaj = openThread(feed, 1);
        waitFor(() -> fromRaj.findViewById(R.id.button_accept).isShown());
        click(fromRaj, R.id.button_accept);
        // Both directions are checked, since one accept must make the friendship mutual.
        waitFor(() -> info(me, raj).contains("\"is_friend\":true") && info(raj, me).contains("\"is_friend\":true"));
    }
}
