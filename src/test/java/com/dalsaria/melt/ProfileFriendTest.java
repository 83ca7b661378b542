/*
 * Walks the friend button through its states on other users' profiles. Adding a friend sends a
 * request, which the recipient then sees counted. An incoming request shows as accept and becomes
 * a friendship when pressed. Pressing again asks for confirmation before unfriending, and the
 * other side's friend info then reflects the change.
 */
package com.dalsaria.melt;

import android.app.AlertDialog;
import android.content.Intent;

import org.junit.Test;

import java.util.Map;

import server.Json;

public class ProfileFriendTest extends Harness {

    /**
     * Launches a profile from the account's own GET / JSON and waits until the friend button is
     * shown, so each label check starts from a loaded screen.
     */
    private UserProfileActivity profileOf(Map<String, Object> account) throws InterruptedException {
        UserProfileActivity profile = launch(UserProfileActivity.class, new Intent().putExtra("user", Json.write(call(account, "GET", "/"))));
        waitFor(() -> profile.findViewById(R.id.button_friend).isShown());
        return profile;
    }

    @Test
    public void addsAcceptsAndUnfriends() throws Exception {
        Map<String, Object> me = signup("abby", "+15551230081");
        Map<String, Object> yara = signup("yara", "+15551230082");
        Map<String, Object> zack = signup("zack", "+15551230083");
        // Zack requests abby before she logs in, so her view of zack's profile should offer accept
        // rather than add.
        call(zack, "POST", "/friends", "friend_id", Integer.toString(user(me).id()));
        login("abby");

        UserProfileActivity toYara = profileOf(yara);
        waitFor(() -> reads(toYara, R.id.button_friend, text(R.string.button_add_friend)));
        click(toYara, R.id.button_friend);
        waitFor(() -> reads(toYara, R.id.button_friend, text(R.string.button_friend_request_sent)));
        waitFor(() -> Json.write(call(yara, "GET", "/friend_request_count")).contains("\"count\":1"));

        UserProfileActivity toZack = profileOf(zack);
        waitFor(() -> reads(toZack, R.id.button_friend, text(R.string.button_accept_friend)));
        click(toZack, R.id.button_friend);
        waitFor(() -> reads(toZack, R.id.button_friend, text(R.string.button_are_friends)));

        // Pressing the button while the two are friends opens a confirmation dialog, and the
        // positive button unfriends.
        click(toZack, R.id.button_friend);
        press(dialog(), AlertDialog.BUTTON_POSITIVE);
        waitFor(() -> reads(toZack, R.id.button_friend, text(R.string.button_add_friend)));
        waitFor(() -> Json.write(call(zack, "GET", "/friend_info", "friend_id", Integer.toString(user(me).id()))).contains("\"is_friend\":false"));
    }
}
