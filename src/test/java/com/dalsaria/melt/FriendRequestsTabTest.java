/*
 * pat sends ola a friend request, and ola opens the invite screen from the match menu, switches
 * the pager to the requests tab and taps the row's action button. The test expects the added toast
 * and an emptied list, and the server must then report the friendship from pat's side.
 */
package com.dalsaria.melt;

import android.support.v4.view.ViewPager;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

import server.Json;

import static org.junit.Assert.assertEquals;

public class FriendRequestsTabTest extends Harness {

    @Test
    public void acceptsARequestFromTheRequestsTab() throws Exception {
        Map<String, Object> me = signup("ola", "+15551230072");
        Map<String, Object> pat = signup("pat", "+15551230073");
        call(pat, "POST", "/friends", "friend_id", Integer.toString(user(me).id()));
        MatchActivity match = login("ola");
        click(match, R.id.button_menu);
        click(match, R.id.button_find_friends);
        InviteActivity invite = follow(match, InviteActivity.class);
        // The test waits for tab 1 to read the singular requests label, which matches the one
        // pending request, before turning the pager to it.
        waitFor(() -> text(R.string.text_invite_tab_requests_single).equals(invite.getActionBar().getTabAt(1).getText().toString()));

        ((ViewPager) invite.findViewById(R.id.pager)).setCurrentItem(1, false);
        ListView list = (ListView) invite.findViewById(R.id.list_friends);
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1);
        row(list, 0).findViewById(R.id.button_action).performClick();
        waitFor(() -> text(R.string.toast_added).equals(ShadowToast.getTextOfLatestToast()));
        // The accepted row leaves the list, so the count drops from 1 to 0.
        assertEquals(0, list.getAdapter().getCount());
        assertEquals(true, Json.write(call(pat, "GET", "/friend_info", "friend_id", Integer.toString(user(me).id()))).contains("\"is_friend\":true"));
    }
}
