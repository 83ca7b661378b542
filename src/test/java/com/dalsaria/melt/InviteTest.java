/*
 * Checks the invite screen opened from the match menu. Device contacts are matched against
 * signed-up accounts by phone number, whatever punctuation the number uses, and the screen lists
 * app users apart from everyone else. A contact who already sent an SMS invite is marked as having
 * invited the user. Tapping an app user's action button sends a friend request that the server
 * records. Tapping a non-user's button starts an SMS intent carrying the invite text. The test
 * then recreates the activity and checks the pager and tab counts after a friend-added event.
 */
package com.dalsaria.melt;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.widget.ListView;
import android.widget.TextView;

import com.dalsaria.melt.events.EventBus;
import com.dalsaria.melt.events.FriendAddedEvent;

import org.junit.Test;

import java.util.Map;

import server.Json;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class InviteTest extends Harness {

    @Test
    public void addsContactsWhoUseTheAppAndTextsTheOthers() throws Exception {
        Map<String, Object> me = signup("nat", "+15551230070");
        Map<String, Object> liz = signup("liz", "+15551230071");
        signup("oli", "+15551230072");
        // Liz texted Nat an invite.
        call(liz, "POST", "/sms_invites_with_names", "phone_and_names", "[{\"phone\":\"+1 555 123 0070\",\"name\":\"Nat\"}]");
        // Three contacts: two match signed-up accounts only once their brackets, dashes or dots
        // are set aside, and the third matches no account.
        DeviceContacts.contacts.add(new String[] {"Liz Lane", "(555) 123-0071"});
        DeviceContacts.contacts.add(new String[] {"Oli Dot", "555.123.0072"});
        DeviceContacts.contacts.add(new String[] {"Ned Nobody", "(555) 999-0000"});
        MatchActivity match = login("nat");
        click(match, R.id.button_menu);
        click(match, R.id.button_find_friends);
        InviteActivity invite = follow(match, InviteActivity.class);
        ListView list = (ListView) invite.findViewById(R.id.contacts);
        // "Friends on Melt", Liz, Oli (his number written with dots), "Invite your contacts", Ned.
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 5);
        assertEquals(text(R.string.text_invite_friends_on_melt), ((TextView) row(list, 0).findViewById(R.id.text_title)).getText().toString());
        assertEquals("Liz Lane", ((TextView) row(list, 1).findViewById(R.id.username)).getText().toString());
        assertEquals(text(R.string.text_invite_invted_you), ((TextView) row(list, 1).findViewById(R.id.description)).getText().toString());
        assertEquals("oli", ((TextView) row(list, 2).findViewById(R.id.description)).getText().toString());
        // The server holds the matched numbers as bare digits with a leading 1, in the order the
        // contacts were added.
        assertTrue(Json.write(call(me, "GET", "/phone_contacts")).contains("\"phones\":[\"15551230071\",\"15551230072\"]"));

        row(list, 1).findViewById(R.id.button_action).performClick();
        // The request goes out in the background; polling the other account's view of this user
        // until got_request is true shows the tap reached the server.
        waitFor(() -> Json.write(call(liz, "GET", "/friend_info", "friend_id", Integer.toString(user(me).id()))).contains("\"got_request\":true"));

        row(list, 4).findViewById(R.id.button_action).performClick();
        Intent sms = next(invite);
        // Row 4 is the contact with no account, and its number goes into the smsto: URI exactly as
        // stored, punctuation kept.
        assertEquals("smsto:(555) 999-0000", sms.getDataString());
        // The body is the invite string with its {{{username}}} placeholder replaced by the
        // sender's username.
        assertEquals(text(R.string.text_sms_invite).replace("{{{username}}}", "nat"), sms.getStringExtra("sms_body"));

        // Turned, the screen has its pages and tabs, and counts requests as friends are added.
        InviteActivity turned = recreate(invite);
        assertEquals(2, ((ViewPager) turned.findViewById(R.id.pager)).getAdapter().getCount());
        EventBus.getInstance().post(new FriendAddedEvent(user(liz), null));
        // Idling the main looper runs the handlers the event queued there before the tab count is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, turned.getActionBar().getTabCount());
    }
}
