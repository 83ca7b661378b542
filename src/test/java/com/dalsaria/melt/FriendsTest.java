/*
 * Exercises the friends screen with 51 friends: paging through a "more" row, case-insensitive
 * search, opening a profile, per-friend and all-friends activity notification switches, a search
 * after the screen is recreated, and switches reverting while the server is stopped. After each UI
 * step the test polls the server's endpoints through Harness.call to confirm the change.
 */
package com.dalsaria.melt;

import android.app.AlertDialog;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import com.dalsaria.melt.services.FriendsService;

import org.junit.Test;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import server.Json;

import static org.junit.Assert.assertEquals;

public class FriendsTest extends Harness {

    /**
     * Builds the row through the adapter, so positions follow adapter order and not the laid-out
     * children.
     */
    private static String name(ListView list, int position) {
        return ((TextView) row(list, position).findViewById(R.id.username)).getText().toString();
    }

    @Test
    public void listsSearchesAndSwitchesActivityNotifications() throws Exception {
        Map<String, Object> me = signup("moe", "+15551230065");
        List<Map<String, Object>> pals = new ArrayList<>();
        // 51 friends are one more than the first page of 50, which forces a second load;
        // zero-padded names pal00 to pal50 let positions map to numbers, and each phone differs
        // only in its last four digits.
        for (int i = 0; i < 51; i++) {
            pals.add(signup(String.format("pal%02d", i), "+1555125" + String.format("%04d", i)));
            befriend(pals.get(i), me);
        }
        MatchActivity match = login("moe");
        // The screen shows what the background refresh has stored by the time it opens.
        waitFor(() -> FriendsService.getFriendsSortByNotification(true, "").userList.size() == 51);
        click(match, R.id.button_menu);
        click(match, R.id.button_friends);
        FriendFeedActivity friends = follow(match, FriendFeedActivity.class);
        ListView list = (ListView) friends.findViewById(R.id.friends);
        // 50 friends and the "more" row.
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 51);
        assertEquals("pal00", name(list, 0));
        // Row 50 is the more row; afterwards a count of 51 with pal50 at position 50 means all 51
        // friends are shown and the more row is gone.
        clickRow(list, 50);
        waitFor(() -> list.getAdapter().getCount() == 51 && "pal50".equals(name(list, 50)));

        // The action bar's menu, as the window builds it.
        RoboMenu menu = new RoboMenu(friends);
        friends.onCreateOptionsMenu(menu);
        SearchView search = (SearchView) menu.findItem(R.id.search).getActionView();
        // Uppercase PAL4 matches pal40 through pal49 but not pal04, which lacks the substring,
        // giving 10 rows that end with pal49.
        search.setQuery("PAL4", false);
        waitFor(() -> list.getAdapter().getCount() == 10 && "pal49".equals(name(list, 9)));

        clickRow(list, 0);
        assertEquals("pal40", next(friends).getStringExtra("username"));

        String pal40 = Integer.toString(user(pals.get(40)).id());
        // The row's action button switches that friend's activity off, so the server should report
        // hidden true for pal40.
        row(list, 0).findViewById(R.id.button_action).performClick();
        waitFor(() -> Json.write(call(me, "GET", "/friend_show_activity", "friend_id", pal40)).contains("\"hidden\":true"));

        search.setQuery("", false);
        // The first tap of the all button turns notifications off for every friend.
        click(friends, R.id.button_all);
        waitFor(() -> Json.write(call(me, "GET", "/activities_notification_info")).contains("\"is_notification_on\":false"));
        // Back on, every friend is on again, the one switched off alone too.
        click(friends, R.id.button_all);
        waitFor(() -> Json.write(call(me, "GET", "/friend_show_activity", "friend_id", pal40)).contains("\"hidden\":false"));

        // Fills the on/off label with the on text, which is the label expected once everything is
        // switched back on.
        String allOn = String.format(text(R.string.text_notifications_on_off), text(R.string.text_on));
        waitFor(() -> findText(friends.getWindow().getDecorView(), allOn) != null);
        // Turned, the screen searches through the restored list.
        FriendFeedActivity turned = recreate(friends);
        RoboMenu turnedMenu = new RoboMenu(turned);
        turned.onCreateOptionsMenu(turnedMenu);
        ((SearchView) turnedMenu.findItem(R.id.search).getActionView()).setQuery("PAL1", false);
        ListView turnedList = (ListView) turned.findViewById(R.id.friends);
        waitFor(() -> turnedList.getAdapter().getCount() == 10 && "pal19".equals(name(turnedList, 9)));

        // With the server out of reach, a switch goes back once its request fails.
        server.stop();
        row(turnedList, 0).findViewById(R.id.button_action).performClick();
        // The button turns grey right after the tap, before the request fails, and then goes back
        // to the normal gleam.
        assertEquals(R.drawable.button_gleam_grey, gleam(turnedList));
        waitFor(() -> gleam(turnedList) == R.drawable.button_gleam);
        click(turned, R.id.button_all);
        // The all-friends switch reports its failure with the general settings alert.
        waitFor(() -> ShadowAlertDialog.getShownDialogs().stream().anyMatch(d -> d instanceof AlertDialog
                && text(R.string.alert_settings_general).equals(message((AlertDialog) d))));
        server.start();
        // The next tap turns them all off.
        click(turned, R.id.button_all);
        waitFor(() -> Json.write(call(me, "GET", "/activities_notification_info")).contains("\"is_notification_on\":false"));
    }

    /**
     * The resource id that row 0's action button drawable was created from, read through
     * Robolectric's shadow.
     */
    private static int gleam(ListView list) {
        return resourceOf(((ImageButton) row(list, 0).findViewById(R.id.button_action)).getDrawable());
    }
}
