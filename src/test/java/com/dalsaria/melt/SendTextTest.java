/*
 * Covers sending text in a chat thread. Received links show as URL spans, and send is disabled
 * while the field is empty. A sent line appears locally and in the other user's feed, and quick
 * successive sends arrive in order. A banned sender sees only the banned alert.
 */
package com.dalsaria.melt;

import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Map;

import server.Json;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SendTextTest extends Harness {

    @Test
    public void sendsATextAndShowsARefusal() throws Exception {
        Map<String, Object> me = signup("jon", "+15551230036");
        Map<String, Object> kay = signup("kay", "+15551230037");
        message(kay, me, "hello jon");
        message(kay, me, "see https://example.com/a");
        MessageThreadActivity thread = openThread(openFeed("jon"), 0);
        ListView list = threadList(thread);
        // Rows before sending, so the new line is expected at index rows, and the last received
        // message at rows - 1.
        int rows = list.getAdapter().getCount();
        // A secure address is linked as it is written.
        TextView link = (TextView) row(list, rows - 1).findViewById(R.id.content);
        assertEquals("https://example.com/a", link.getUrls()[0].getURL());

        assertFalse(thread.findViewById(R.id.button_send).isEnabled());
        type(thread, R.id.edit_content, "hello kay");
        click(thread, R.id.button_send);
        waitFor(() -> list.getAdapter().getCount() == rows + 1);
        assertEquals("hello kay", ((TextView) row(list, rows).findViewById(R.id.content)).getText().toString());
        // Checks the other side through the server route, polling because the send completes
        // asynchronously.
        waitFor(() -> Json.write(call(kay, "GET", "/message_feed_with_unreplied", "cursor", "")).contains("hello kay"));

        // Sent one after another, before the first is answered, they arrive in that order.
        for (String text : new String[] {"one", "two", "three"}) {
            type(thread, R.id.edit_content, text);
            click(thread, R.id.button_send);
        }
        String jon = Integer.toString(user(me).id());
        // Waits for the last of the three, then reads once more, so the order check runs on a
        // single snapshot.
        waitFor(() -> Json.write(call(kay, "GET", "/friend_messages_images", "friend_id", jon, "cursor", "")).contains("\"three\""));
        String sent = Json.write(call(kay, "GET", "/friend_messages_images", "friend_id", jon, "cursor", ""));
        // Newest first.
        assertTrue(sent, sent.indexOf("\"three\"") < sent.indexOf("\"two\"") && sent.indexOf("\"two\"") < sent.indexOf("\"one\""));

        // Bans the sender on the server, so the next send must raise the banned alert.
        server.ban("jon");
        ShadowAlertDialog.reset();
        type(thread, R.id.edit_content, "still there?");
        click(thread, R.id.button_send);
        assertEquals(text(R.string.alert_messages_create_banned), message(dialog()));
        // The banned alert alone: no generic one besides it.
        shadowOf(Looper.getMainLooper()).idle();
        // Scans every dialog shown so far, so a generic send-failure alert shown in addition would
        // fail the test.
        for (android.app.Dialog d : ShadowAlertDialog.getShownDialogs()) {
            assertFalse(d instanceof android.app.AlertDialog && text(R.string.alert_messages_create).equals(message((android.app.AlertDialog) d)));
        }
    }
}
